package com.elvenor.advlib.__remote__.framework.Ch4omeFw;

import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;

/**
 * What a landing-page view does for its ad, whichever engine draws it (Ch4omeLite, X5WebView).
 */
public interface ICh4omeLike {
    void passSelf(AdsObject ad);

    AdsObject getAdsObject();

    void setWebViewEventListener(Ch4omeLite.WebViewEventListener listener);

    /** Height of the host's title bar above the view. */
    void setTopPadding(int height);

    void setInciteDialogLocY(int y);

    /** When the ad was clicked, for the reports' opt_click_to_now. */
    void setClickTime(long clickTime);

    long getClickTime();

    void Ch4omeLiteAsyncReport(String webview_action, String user_action);

    void Ch4omeLiteAsyncReport(String url, String webview_action, String user_action);

    /** Stops and releases the page, once, and reports the exit. */
    void force_stop();

    /** The back key: true when the page took it, false when the host should close (after force_stop). */
    boolean keyDownEventCallBack();

    boolean isGuideToAppstore();

    /** Tells the page the host's lifecycle step, e.g. "onResume". */
    void loadLifeCycle(String lifecycle);

    JSCallback getJSCallback();
}
