/*
 * Turns a WebView into an ad landing-page browser. It loads the landing URL and sends non-web
 * schemes to other activities. It reports each stage of the page's life to a remote receiver, and
 * it downloads files the page offers, passing them on to be installed. loadUrl records current_url
 * and begin_time. The client callbacks compare against current_url to decide whether a finished
 * page or an error belongs to the landing page, and every report carries the time since
 * begin_time. The ad object given to passSelf is shared with the JS bridge object; reports and
 * download handling read it, and reports are dropped while it is null. A static main-thread
 * handler sends delayed dwell reports after jumps to external apps and clears them when any such
 * view becomes visible again.
 */
package com.elvenor.advlib.__remote__.framework.Ch4omeFw;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.core.bugman.BugMan;
import com.elvenor.advlib.__remote__.core.clicache.universe.UniBundle;
import com.elvenor.advlib.__remote__.core.config.GlobalConfig;
import com.elvenor.advlib.__remote__.core.coreutils.helper.ADBrowserHelper;
import com.elvenor.advlib.__remote__.core.coreutils.netutils.NetUtils;
import com.elvenor.advlib.__remote__.core.magicpto.ProtoProcessor;
import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.framework.Ch4omeFw.view.IWebviewProxy;
import com.elvenor.advlib.__remote__.framework.DownloadMan;
import com.elvenor.advlib.__remote__.framework.DownloadManUtils.WebDownloadMan;
import com.elvenor.advlib.__remote__.framework.DownloadManUtils.notification.DownloadNotification;
import com.elvenor.advlib.__remote__.misc.CaptureMan;
import com.elvenor.advlib.__remote__.misc.innosa.InnoSAReportMan;
import com.elvenor.advlib.__remote__.misc.innosa.body.ReportBodyBase;
import com.elvenor.advlib.__remote__.misc.trdparty.tencent.QQDLHelper;
import com.elvenor.advlib.__remote__.ui.behavior.event.EventHelper;
import com.elvenor.advlib.__remote__.ui.elements.InciteDialog;
import com.elvenor.advlib.__remote__.ui.incite.GuideToAppstoreDialog;
import com.elvenor.advlib.__remote__.ui.incite.HttpLite;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.UUID;

public class X5WebView extends WebView implements ICh4omeLike, IWebviewProxy {
    /**
     * Static, so one queue on the main looper serves every instance. Any message other than the
     * cancel signal must carry the sending view in obj, because the report is made on that view
     * with its own ad data.
     */
    public final static Handler sHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The cancel signal from onVisibilityChanged. It removes every pending message and
            // callback on this shared handler, including dwell reports queued by other views.
            if (msg.what == 0) {
                removeCallbacksAndMessages(null);
                return;
            }
            X5WebView ctx = (X5WebView) msg.obj;
            if (ctx == null) {
                Log.e("Ch4omeLite", "BUG: send non-empty message to sHandler with a null Message.obj!");
                return;
            }
            switch (msg.what) {
                case Ch4omeLite.MSG_STAYIN_WX_MEANTIME: {
                    // The URL argument is the empty string, so these dwell reports carry an empty
                    // op2 rather than the page address.
                    ctx.Ch4omeLiteAsyncReport("", "REPORT_USER_STAYINWX_MEANTIME", "NONE");
                    break;
                }
                case Ch4omeLite.MSG_STAYIN_WX_SHORT: {
                    ctx.Ch4omeLiteAsyncReport("", "REPORT_USER_STAYINWX_SHORT", "NONE");
                    break;
                }
                case Ch4omeLite.MSG_STAYIN_WX: {
                    ctx.Ch4omeLiteAsyncReport("", "REPORT_USER_STAYINWX", "NONE");
                    break;
                }
                case Ch4omeLite.MSG_STAYIN_WX_LONG: {
                    ctx.Ch4omeLiteAsyncReport("", "REPORT_USER_STAYINWX_LONG", "NONE");
                    break;
                }
                case Ch4omeLite.MSG_STAYIN_DIALER_MEANTIME: {
                    ctx.Ch4omeLiteAsyncReport("", "REPORT_USER_STAYINDEALER_MEANTIME", "NONE");
                    break;
                }
                case Ch4omeLite.MSG_STAYIN_DIALER_SHORT: {
                    ctx.Ch4omeLiteAsyncReport("", "REPORT_USER_STAYINDEALER_SHORT", "NONE");
                    break;
                }
                case Ch4omeLite.MSG_STAYIN_DIALER: {
                    ctx.Ch4omeLiteAsyncReport("", "REPORT_USER_STAYINDEALER", "NONE");
                    break;
                }
            }
        }
    };
    /**
     * A format template: %s takes a script address, and the result is a javascript: URL that
     * builds a script element and appends it to the document head.
     */
    private static String aiclk_trace_js = "javascript:function appendScript(src) {var script = document.createElement(\"script\");script.type = \"text/javascript\";script.src = src;(document.head || document.getElementsByTagName(\"head\")[0]).appendChild(script);}appendScript(\"%s\");";
    private Ch4omeLite.WebViewEventListener mListener;
    private ProgressBar pbar;
    /**
     * Read only by force_stop; while false, a stop within three seconds of loadUrl is reported as
     * an uncare click.
     */
    private boolean isJSLoadSuccess = false;
    private int CUSTOM_TITLE_HEIGHT = 0; /* height reserved for a custom title bar */
    /**
     * Starts true and is set by the asset probe in onCh4omeLiteInit; showErrorPage does nothing
     * while it is false.
     */
    private boolean USE_INTERNAL_ERROR_PAGE = true;
    /**
     * Set after the first normal onPageFinished. Until then the OK, redirect and capture steps can
     * still run, and the back key closes the browser instead of going back.
     */
    private boolean PAGE_LOAD_FINISH = false;
    /**
     * Set by every loadUrl and cleared by each error callback for the landing URL, so the
     * onPageFinished that follows an error (including the error page itself) is skipped.
     */
    private boolean PAGE_LOAD_NORMAL_FLAG = false;
    /**
     * The constructor's context, used to start activities; intents sent through it carry
     * FLAG_ACTIVITY_NEW_TASK where they are built in loadUrl and shouldOverrideUrlLoading.
     */
    private Context grand = null;
    /**
     * Time of the last loadUrl; reports send now minus this as _t, and force_stop uses it to spot
     * very early exits.
     */
    private long begin_time = 0;
    /**
     * Lets force_stop run its teardown once; later calls only log.
     */
    private boolean ALIVE_FLAG = true;
    private JSCallback mJSCallback;
    private boolean isAllowWebPageChangeTitle = true;
    /**
     * Set after an external activity is started from shouldOverrideUrlLoading for any non-web
     * scheme, not only weixin; the next VISIBLE change clears it and calls the page's backClient
     * script.
     */
    private boolean isJumpToWX = false;
    private InciteDialog mDialog = null;
    /**
     * -1 means no position was set, so invokeIncitePopup leaves the dialog's own location in
     * place.
     */
    private int mDialogLocX = -1;
    private int mDialogLocY = -1;
    /**
     * The download manager whose progress listener was last attached; a builder result equal to it
     * is treated as a duplicate and gets no second listener.
     */
    private DownloadMan mDownloadMan;
    protected AdsObject datamodel = null;
    protected long startTime;
    protected String pageTitle;
    protected String startUrl;
    /**
     * Cancelled in onDetachedFromWindow when non-null.
     */
    protected Timer addCoinTimer;
    protected String timerUrl;
    /**
     * The address last passed to loadUrl, including javascript: and non-web URLs; isSameUrl and
     * every report use it.
     */
    protected String current_url = "";


    /**
     * Each constructor stores the context before running onCh4omeLiteInit, because init builds the
     * JS callback and the progress bar from grand.
     */
    public X5WebView(Context context) {
        super(context);
        grand = context;
        onCh4omeLiteInit();
    }

    public X5WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        grand = context;
        onCh4omeLiteInit();
    }

    public X5WebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        grand = context;
        onCh4omeLiteInit();
    }

    @Override
    public void passSelf(AdsObject ads) {
        // Storing the ad before dataReady matters, because dataReady copies this field into the JS
        // callback.
        this.datamodel = ads;
        this.dataReady();
    }

    @Override
    public AdsObject getAdsObject() {
        return this.datamodel;
    }


    /**
     * Hook for subclasses that also need the ad object; mJSCallback is created in
     * onCh4omeLiteInit, so after construction it is non-null unless a subclass init skips it.
     */
    protected void dataReady() {
        if (mJSCallback != null) {
            mJSCallback.setDatamodel(this.datamodel);
        }
    }

    public void setAllowWebPageChangeTitle(boolean isAllow) {
        isAllowWebPageChangeTitle = isAllow;
    }

    /**
     * sets the listener notified of webview events
     */
    @Override
    public void setWebViewEventListener(Ch4omeLite.WebViewEventListener listener) {
        mListener = listener;
    }

    @Override
    public void setTopPadding(int size) {
        this.CUSTOM_TITLE_HEIGHT = size;
    }

    /**
     * Moves a dialog that is already showing and also remembers the value so that dialogs created
     * later by invokeIncitePopup open at the same place.
     */
    public void setInciteDialogLocX(int locX) {
        if (null != mDialog) {
            mDialog.setDialogLocationX(locX);
        }
        mDialogLocX = locX;
    }

    @Override
    public void setInciteDialogLocY(int locY) {
        if (null != mDialog) {
            mDialog.setDialogLocationY(locY);
        }
        mDialogLocY = locY;
    }

    /**
     * Builds and shows the incite dialog with the coin count from getCoin. It returns null when
     * there is no ad object or when construction or show throws; the exception is then reported,
     * not rethrown.
     */
    private InciteDialog invokeIncitePopup() {
        InciteDialog dialog = null;
        try {
            if (this.datamodel != null) {
                int coin = getCoin();
                dialog = new InciteDialog(getContext(), coin, this.datamodel);
                if (mDialogLocX != -1) {
                    dialog.setDialogLocationX(mDialogLocX);
                }
                if (mDialogLocY != -1) {
                    dialog.setDialogLocationY(mDialogLocY);
                }
                dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            BugMan.AsyncReportException(this, String.valueOf(e.getMessage()), e);
        }
        return dialog;
    }

    protected final void setGrantContentTitle(String title) {
        if (null != mListener) {
            // The title goes out with an empty Bundle; nothing is sent while no listener is set.
            mListener.onTitleAvailable(this, title, new Bundle());
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        // Any VISIBLE change first posts the cancel signal, so only the dwell reports whose delays
        // have already passed get sent.
        if (visibility == View.VISIBLE) {
            sHandler.sendEmptyMessage(0);
            if (isJumpToWX) {
                isJumpToWX = false;
                try {
                    // super.loadUrl skips this class's loadUrl, so calling the page script leaves
                    // current_url and begin_time as they were and sends no LANDPAGE_BEGIN report.
                    super.loadUrl("javascript:window.cpcJs.backClient();");
                } catch (Exception e) {
                    e.printStackTrace();
                    BugMan.AsyncReportException(this, String.valueOf(e.getMessage()), e);
                }
            }
        }
    }

    @Override
    public void loadUrl(String landPageUrl) {
        // Set before branching, so even a rejected or external address becomes the reference for
        // isSameUrl and for later reports.
        this.current_url = landPageUrl;
        if (mJSCallback != null) {
            mJSCallback.setTargetUrl(this.current_url);
        }

        begin_time = System.currentTimeMillis();
        // Re-armed for each new load so that onPageFinished processes the page unless an error
        // clears it again.
        PAGE_LOAD_NORMAL_FLAG = true;
        if (landPageUrl.length() < 4) {
            Log.e("Ch4omeLite", "bad protocol");
            Ch4omeLiteAsyncReport(this.current_url, "REPORT_LANDPAGE_INVALID_URL", "NONE");
        } else if (!landPageUrl.substring(0, 4).equals("http") && !landPageUrl.startsWith("javascript")) {
            Ch4omeLiteAsyncReport(this.current_url, "REPORT_LANDPAGE_DPLINK", "NONE");
            Log.i("loadUrl", "\"" + landPageUrl + "\" is not a HTTP-based protocol request, use default system configuration.");
            Intent i = null;

            // With an ad object, aiclkdp links are first given to MagicJumper, and ACTION_VIEW is
            // only the fallback when it returns false. With no ad object, no intent is built and
            // nothing opens.
            if (landPageUrl.startsWith("aiclkdp://")) {
                Log.i("Ch4omeLite", "aiclkdp protocol matches, perform native jump");
                if (null != this.datamodel) {
                    if (!ICliUtils.MagicJumper.aiclkdpHandle(this.getContext(), landPageUrl, this.datamodel)) {
                        Log.i("Ch4omeLite", "failed to parse deeplink, fallback to action_view");
                        Uri uri = Uri.parse(landPageUrl);
                        i = new Intent();
                        i.setAction(Intent.ACTION_VIEW);
                        // NEW_TASK lets the intent start even when grand is not an Activity
                        // context.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.setData(uri);
                    }
                }
            } else {
                Uri uri = Uri.parse(landPageUrl);
                i = new Intent();
                i.setAction(Intent.ACTION_VIEW);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.setData(uri);
            }
            try {
                // no intent when the deeplink was already handled natively
                if (i != null) {
                    grand.startActivity(i);
                }
            } catch (Exception ee) {
                BugMan.AsyncReportException(this, ee.getMessage(), ee);
            }
            // The listener hears that the request is done on the scheme path whether or not an
            // activity was started.
            mListener.onCh4omeRequestFinish(this);
        } else {
            Ch4omeLiteAsyncReport(this.current_url, "REPORT_LANDPAGE_BEGIN", "NONE");
            if (null != mListener) {
                mListener.onLoadBegin(this, this.current_url);
            }
            // Subclass hook that runs after the listener is told the load began and before the
            // engine loads the address.
            this.beforeloadUrl(landPageUrl);
            super.loadUrl(landPageUrl);
        }
    }

    protected void beforeloadUrl(String landPageUrl) {
    }

    @Override
    public void realLoadURL(String landPageUrl) {
        super.loadUrl(landPageUrl);
    }

    @Override
    public void Ch4omeLiteAsyncReport(String webview_action, String user_action) {
        // String.valueOf turns a null current_url into the text "null" instead of failing.
        Ch4omeLiteAsyncReport(String.valueOf(this.current_url), webview_action, user_action);
    }

    @Override
    public void Ch4omeLiteAsyncReport(String current_url, String webview_action, String user_action) {
        // The timestamp is taken at the time of the event, before any hand-off to another thread.
        long ct = System.currentTimeMillis();
        Ch4omeLiteAsyncReportOpt(current_url, webview_action, user_action, ct);
    }

    /**
     * The hop to HttpLite re-enters this method with the same ct, so _t and opt_click_to_now still
     * measure from the moment of the event, not from when the worker runs. Once the call is off
     * the main looper, the else branch builds and sends the report.
     */
    public void Ch4omeLiteAsyncReportOpt(String current_url, String webview_action, String user_action, long ct) {
        // 现改为在主线程中检查是否为二期内容，如果为二期，则立即将上报异步化，以避免主线程阻塞
        // 否则，走一期上报流程
        if (Looper.myLooper() == Looper.getMainLooper() && GlobalConfig.getInstance().isWebOptReportSwitchNewVersion()) {
            HttpLite.get().execute(new Runnable() {
                @Override
                public void run() {
                    Ch4omeLiteAsyncReportOpt(current_url, webview_action, user_action, ct);
                }
            });
        } else {
            AdsObject am = getAdsObject();
            // With no ad object nothing is sent, so events before passSelf are lost.
            if (null != am) {
                Map<String, String> param = new HashMap<>();
                param.put("op1", webview_action);
                param.put("op2", String.valueOf(current_url));
                // Callers pass "NONE" or an empty string to mean no user action; op3 is then left
                // out entirely.
                if (!TextUtils.isEmpty(user_action) && !"NONE".equals(user_action)) {
                    param.put("op3", String.valueOf(user_action));
                }
                String memberid = (String) (am.getStash("memberid"));

                if (!TextUtils.isEmpty(memberid)) {
                    param.put("opt_memberid", memberid);
                }
                // Elapsed milliseconds since the last loadUrl, for example begin_time 1000 and ct
                // 3500 give "2500".
                param.put("_t", String.valueOf(ct - begin_time));
                if (!TextUtils.isEmpty(am.getAppName())) {
                    param.put("opt_appname", am.getAppName());
                }
                if (!TextUtils.isEmpty(am.getPackageName())) {
                    param.put("opt_package", am.getPackageName());
                }

                // Sent only after setClickTime stored a positive time; the value is event time
                // minus click time.
                if (mClickTime > 0) {
                    param.put("opt_click_to_now", String.valueOf(ct - mClickTime));
                }

                if (null != am.native_material) {
                    param.put("opt_siteid", String.valueOf(am.native_material.site_id));
                }

                param.put("opt_isx5", "1");
                // "1" when the report is built off the main looper, which is what the re-posted
                // path produces.
                param.put("opt_isasyn", Looper.myLooper() == Looper.getMainLooper() ? "0" : "1");
                param.put("opt_global_instance", GlobalConfig.getInstance().isWebOptInstanceSwitchNewVersion() ? "1" : "0");
                // The receiver tag can be replaced through the ad's stash; without an entry it is
                // "lpload".
                String rcvtag = am.getStash("alter_rcv_tag", "lpload");
                NetUtils.AsyncRcvReport(
                        getContext(),
                        am,
                        rcvtag,
                        param);
            }
        }
    }

    /**
     * 功能介绍：breakthru engine init
     */
    protected void onCh4omeLiteInit() {
        // For devices matched by the brand check, API levels 22, 23 and 24 get a software layer;
        // other levels keep hardware acceleration.
        if (ICliUtils.IdiotBrandChecker.isOppo()) {
            Log.i("Ch4omeLite", "Manufacturer = OPPO detected");
            if (android.os.Build.VERSION.SDK_INT >= 22 && android.os.Build.VERSION.SDK_INT < 25) {
                Log.i("Ch4omeLite", "brand=OPPO, SDK_INT=" + String.valueOf(android.os.Build.VERSION.SDK_INT) + ", disable hardware accelerate for webview sane.");
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        }
        // The bridge object is exposed to page scripts as cpcAndroid; dataReady, loadUrl and
        // loadLifeCycle later push data into this same instance.
        mJSCallback = new JSCallback(grand, this);
        addJavascriptInterface(mJSCallback, "cpcAndroid");
        JSBridgeRegister.addAppJavascriptInterfaces(this);

        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setSupportZoom(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDomStorageEnabled(true);


        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setAppCacheEnabled(true);
        // The app's cache directory holds both the app cache and the web database.
        String webview_cache_path = getContext().getCacheDir().getAbsolutePath();
        webSettings.setAppCachePath(webview_cache_path);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDatabasePath(webview_cache_path);
        // enforce UA
        webSettings.setUserAgentString(webSettings.getUserAgentString() + " clicash_android v=" + "1.849-spe2" + " qu_app_x5_kernel");

        // mixed content in compatibility mode in 5.0 and higher versions: no http scripts.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Log.i("Ch4omeLite", "Mixed content in compatibility mode, no http scripts (above lolipop)");
            getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // Only for two listed package names and only from KitKat. setWebContentsDebuggingEnabled
        // is static, so once enabled it applies to every web view in the process.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && ("com.aiclk.browserdemo.debug".equals(this.getContext().getPackageName())
                || "com.elvenor.advqtt".equals(this.getContext().getPackageName()))) {
            Log.i("Ch4omeLite", "Ch4omeLite enable debugging in this instance");
            WebView.setWebContentsDebuggingEnabled(true);
        }

        try {
            // Opens the asset only to see that it exists; the stream is closed at once because its
            // content is not read here.
            InputStream errorPage = this.getContext().getResources().getAssets().open("www/error.html");
            if (errorPage != null) {
                errorPage.close();
                USE_INTERNAL_ERROR_PAGE = true;
            } else {
                USE_INTERNAL_ERROR_PAGE = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception ee) {
            ee.printStackTrace();
            BugMan.AsyncReportException(this, ee.getMessage(), ee);
        }

        setBackgroundColor(0xFFFFFFFF);

        // A horizontal bar 8 pixels tall across the full width; onProgressChanged shows, advances
        // and hides it.
        pbar = new ProgressBar(grand, null, android.R.attr.progressBarStyleHorizontal);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 8);
        pbar.setLayoutParams(lp);

        setBackgroundColor(0xFFFFFFFF);

        // Wrap-content height can leave the view short, which is why onProgressChanged asks the
        // listener to resize when the height is under 200.
        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setWebChromeClient(new ADWebChromeClient());
        setDownloadListener(new WebViewDownloadListener());
        setWebViewClient(new ADWebViewClient());

        // The bar is added as a child of the web view; __force__stop__ removes it again with
        // removeAllViews.
        this.addView(pbar);
    }

    /**
     * Watches loads and errors and reports only those that belong to the landing page, comparing
     * addresses with isSameUrl.
     */
    class ADWebViewClient extends WebViewClient {
        @Nullable
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            try {
                File downloadedFile = WebDownloadMan.getInstance().getDownloadedFile(url);
                if (downloadedFile != null && downloadedFile.exists()) {
                    Ch4omeLiteAsyncReport(url, "REPORT_CACHE_LOCAL_HTML", "NONE");
                    return new WebResourceResponse("text/html", "utf-8", new FileInputStream(downloadedFile));
                } else if ((url != null) && (url.startsWith("http://qukansdk_internal/"))) { /* internal schema */
                    return new WebResourceResponse("text/html", "UTF-8",
                            new ByteArrayInputStream(ProtoProcessor.doHandle(url).getProcessingResult().getBytes()));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs one-time work only after the first normal finish: the OK and redirect reports
            // and the delayed capture. Trace injection and the listener call happen on every
            // normal finish, because PAGE_LOAD_FINISH only gates the former.
            try {
                if ((url == null) || (X5WebView.this.current_url == null)) {
                    super.onPageFinished(view, url);
                    return;
                }
                // data: pages skip the checks but still reach the end of the method, where
                // PAGE_LOAD_FINISH is set.
                if (url.startsWith("data")) {
                    // 数据为data的时候，do nothing
                } else if (
                "file:///android_asset/www/error.html".equals(url)
                        || !PAGE_LOAD_NORMAL_FLAG) {
                    // 错误页面或加载异常，do nothing
                    Log.i("Ch4omeLite", "loading error page, ignore further operation.");
                    super.onPageFinished(view, url);
                    return;
                } else {
                    if (!PAGE_LOAD_FINISH) {
                        Ch4omeLiteAsyncReport(X5WebView.this.current_url, "REPORT_LANDPAGE_OK", "NONE");
                        if (isRedirect(url)) {
                            /* redirect */
                            Ch4omeLiteAsyncReport(X5WebView.this.current_url, "REPORT_LANDPAGE_REDIRECT", "NONE");
                        }
                    }

                    try {
                        Log.i("Ch4omeLite", "Enforce loading trace.js");
                        Ch4omeLiteAsyncReport(X5WebView.this.current_url, "REPORT_TRACEJS_PREPARE", "NONE");
                        // The injection runs inside its own try, so a failure is reported as
                        // REPORT_LANDPAGE_TRACE and the listener is still told the load finished.
                        loadTraceJsIfNeeded();
                    } catch (Exception ee) {
                        Ch4omeLiteAsyncReport(X5WebView.this.current_url, "REPORT_LANDPAGE_TRACE", "" + ee.getMessage());
                        ee.printStackTrace();
                    }
                    if (null != mListener) {
                        mListener.onLoadFinish(X5WebView.this, url, X5WebView.this.current_url);
                    }
                    // Capture is scheduled only on the first normal finish and only when the ad's
                    // experiment features contain 801, 802 or 803.
                    if (!PAGE_LOAD_FINISH && null != datamodel && (
                            datamodel.getExpFeature().contains("801") ||
                                    datamodel.getExpFeature().contains("802") ||
                                    datamodel.getExpFeature().contains("803"))) {
                        String clkurl = "";
                        try {
                            // Picks the first click-tracking URL whose prefix matches the receiver
                            // host over http or https. If none matches, or the material is absent,
                            // onclk stays empty.
                            Iterator<String> iterator = datamodel.getNativeMaterial().clk.iterator();
                            while (iterator.hasNext()) {
                                String candidate = iterator.next();
                                if (!TextUtils.isEmpty(candidate) && (candidate.startsWith("http://rcv.example") || candidate.startsWith("https://rcv.example"))) {
                                    clkurl = candidate;
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        CaptureMan c = new CaptureMan(X5WebView.this,
                                datamodel.getExpFeature(), new ICliUtils.MapFactory<String, String>()
                                .append("current_url", X5WebView.this.current_url)
                                .append("onok_url", String.valueOf(url))
                                .append("search_id", datamodel.getSearchID())
                                .append("onclk", clkurl)
                                .getMap()
                        );
                        // Runs the capture two seconds later on this view's message queue, giving
                        // the page time to render first.
                        postDelayed(c, 2000);
                    }
                    PAGE_LOAD_FINISH = true;
                }
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                    Log.e("Ch4omeLite", "catch error in onPageFinished, report an error!");
                    X5WebView.this.Ch4omeLiteAsyncReport(X5WebView.this.current_url, "REPORT_LANDPAGE_ERR", "In onPageFinished() ==> " + e.getMessage());
                } catch (Exception ee) {
                    ee.printStackTrace();
                    Log.e("Ch4omeLite", "Damn...");
                }
            }
            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            try {
                try {
                    String first = url.substring(0, 4);
                    if (
                            !("http".equals(first) || "data".equals(first) || "java".equals(first) ||
                                    "file".equals(first))
                            ) {
                        if (url.startsWith("aiclkdp://")) {
                            if (null != X5WebView.this.datamodel) {
                                if (!ICliUtils.MagicJumper.aiclkdpHandle(
                                        X5WebView.this.getContext(),
                                        url,
                                        X5WebView.this.datamodel
                                )) {
                                    Log.e("ADBrowser", "Cannot parse aiclkdp schema, fallback to ACTION_VIEW");
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(url));
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    X5WebView.this.grand.startActivity(intent);
                                }
                            }
                            // Consumed even when there is no ad object and nothing was opened, so
                            // the page does not navigate to it.
                            return true;
                        }

                        Log.i("Ch4omeLite", "\"" + url + "\" is not a http-based protocol, use VIEW instead");

                        if (url.startsWith("weixin://")) {
                            Log.d("Ch4omeLite", "match weixin!");

                            Message msg = Message.obtain();
                            msg.what = Ch4omeLite.MSG_STAYIN_WX_MEANTIME;
                            msg.obj = X5WebView.this;
                            // Four dwell reports at 1, 5000, 10000 and 15000 ms. If the view
                            // becomes visible after seven seconds, the cancel signal leaves only
                            // the first two sent.
                            sHandler.sendMessageDelayed(msg, 1);

                            msg = Message.obtain();
                            msg.what = Ch4omeLite.MSG_STAYIN_WX_SHORT;
                            msg.obj = X5WebView.this;
                            sHandler.sendMessageDelayed(msg, 5000);

                            msg = Message.obtain();
                            msg.what = Ch4omeLite.MSG_STAYIN_WX;
                            msg.obj = X5WebView.this;
                            sHandler.sendMessageDelayed(msg, 10000);

                            msg = Message.obtain();
                            msg.what = Ch4omeLite.MSG_STAYIN_WX_LONG;
                            msg.obj = X5WebView.this;
                            sHandler.sendMessageDelayed(msg, 15000);
                        } else if (url.startsWith("tel:")) {
                            Log.d("Ch4omeLite", "match dealer protocol!");

                            Message msg = Message.obtain();
                            msg.what = Ch4omeLite.MSG_STAYIN_DIALER_MEANTIME;
                            msg.obj = X5WebView.this;
                            // The dialer gets three stages only, at 1, 5000 and 10000 ms, with no
                            // long stage.
                            sHandler.sendMessageDelayed(msg, 1);

                            msg = Message.obtain();
                            msg.what = Ch4omeLite.MSG_STAYIN_DIALER_SHORT;
                            msg.obj = X5WebView.this;
                            sHandler.sendMessageDelayed(msg, 5000);

                            msg = Message.obtain();
                            msg.what = Ch4omeLite.MSG_STAYIN_DIALER;
                            msg.obj = X5WebView.this;
                            sHandler.sendMessageDelayed(msg, 10000);
                        }

                        try {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(url));
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            grand.startActivity(i);
                            // Set only after startActivity returns, so a failed launch does not
                            // trigger backClient on the next visibility change.
                            isJumpToWX = true;
                        } catch (Exception ex) {
                            Log.e("Ch4omeLite", "failed to load Activity!");
                            ex.printStackTrace();
                            BugMan.AsyncReportException(this, ex.getMessage(), ex);
                        }
                        return true;
                    }
                    return false;
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("Ch4omeLite", "catch error in shouldOverrideUrlLoading, report an error!");
                    X5WebView.this.Ch4omeLiteAsyncReport(X5WebView.this.current_url, "REPORT_LANDPAGE_ERR", "In shouldOverrideUrlLoading() ==> " + e.getMessage());
                }
            } catch (Exception ee) {
                ee.printStackTrace();
                Log.e("Ch4omeLite", "Damn...");
            }

            return false;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError errorResponse) {
            try {
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    return;
                } else if (!isSameUrl(request.getUrl().toString())) {
                    return;
                }
                showErrorPage();
                // Cleared after the error page is queued, so the onPageFinished that follows sees
                // the flag false and does no one-time work.
                PAGE_LOAD_NORMAL_FLAG = false;
                Log.e("Ch4omeLiteLite", "webpage dead with response code " + String.valueOf(errorResponse.getErrorCode()));
                String webview_action = "REPORT_LANDPAGE_BADURL";
                // The failing address is sent both as the URL and as the user action, so the
                // report holds it in op2 and op3.
                String user_action = request.getUrl().toString();
                X5WebView.this.Ch4omeLiteAsyncReport(request.getUrl().toString(), webview_action, user_action);
                // Addresses that NetUtils marks as its CDN also raise a separate WEBVIEW_FAILED
                // event.
                if (NetUtils.isAiclkCdn(user_action)) {
                    new InnoSAReportMan(new InnoSAReportMan.InnoSAEvents("WEBVIEW_FAILED", new ReportBodyBase("WEBVIEW_FAILED", X5WebView.class, String.valueOf(user_action), webview_action)));
                }
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                    Log.e("Ch4omeLite", "catch error in onReceivedError, report an error!");
                    X5WebView.this.Ch4omeLiteAsyncReport(X5WebView.this.current_url, "REPORT_LANDPAGE_ERR", "In onReceivedError() ==> " + e.getMessage());
                } catch (Exception ee) {
                    ee.printStackTrace();
                    Log.e("Ch4omeLite", "Damn...");
                }
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            if (url != null) {
                if (url.matches(".*//cdn.example/trace/trace.js.*")) {
                    X5WebView.this.Ch4omeLiteAsyncReport(X5WebView.this.current_url, "REPORT_TRACEJS_WILL_LOAD", "NONE");
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            try {
                if (failingUrl == null) {
                    return;
                } else if (!isSameUrl(failingUrl)) {
                    // isSameUrl also accepts failingUrl with one extra trailing character, e.g. "/"
                    return;
                }
                Log.e("Ch4omeLiteLite", "webpage dead with response code " + String.valueOf(errorCode));
                showErrorPage();
                PAGE_LOAD_NORMAL_FLAG = false;
                String webview_action = "REPORT_LANDPAGE_BADURL";
                String user_action = String.valueOf(failingUrl);
                X5WebView.this.Ch4omeLiteAsyncReport(failingUrl, webview_action, user_action);
                if (NetUtils.isAiclkCdn(user_action)) {
                    new InnoSAReportMan(new InnoSAReportMan.InnoSAEvents("WEBVIEW_FAILED", new ReportBodyBase("WEBVIEW_FAILED", X5WebView.class, String.valueOf(user_action), webview_action)));
                }
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                    Log.e("Ch4omeLite", "catch error in onReceivedError, report an error!");
                    X5WebView.this.Ch4omeLiteAsyncReport(X5WebView.this.current_url, "REPORT_LANDPAGE_ERR", "In onReceivedError() ==> " + e.getMessage());
                } catch (Exception ee) {
                    ee.printStackTrace();
                    Log.e("Ch4omeLite", "Damn...");
                }
            }
        }

        /**
         * Uses realLoadURL so the error page does not replace current_url. When the asset flag is
         * false, the current content stays on screen.
         */
        protected void showErrorPage() {
            if (USE_INTERNAL_ERROR_PAGE) {
                X5WebView.this.realLoadURL("file:///android_asset/www/error.html");
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            try {
                if (Build.VERSION.SDK_INT >= 21 &&
                        isSameUrl(request.getUrl().toString())) {
                    showErrorPage();
                    int rcode = errorResponse.getStatusCode();
                    Log.e("Ch4omeLiteLite", "webpage dead with response code " + String.valueOf(rcode));
                    PAGE_LOAD_NORMAL_FLAG = false;
                    String webview_action = "REPORT_LANDPAGE_" + String.valueOf(rcode);
                    String user_action = request.getUrl().toString();
                    X5WebView.this.Ch4omeLiteAsyncReport(request.getUrl().toString(), webview_action, user_action);
                    if (NetUtils.isAiclkCdn(user_action)) {
                        new InnoSAReportMan(new InnoSAReportMan.InnoSAEvents("WEBVIEW_FAILED", new ReportBodyBase("WEBVIEW_FAILED", X5WebView.class, String.valueOf(user_action), webview_action)));
                    }
                }
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                    Log.e("Ch4omeLite", "catch error in onReceivedError, report an error!");
                    X5WebView.this.Ch4omeLiteAsyncReport(X5WebView.this.current_url, "REPORT_LANDPAGE_ERR", "In onReceivedError() ==> " + e.getMessage());
                } catch (Exception ee) {
                    ee.printStackTrace();
                    Log.e("Ch4omeLite", "Damn...");
                }
            }
        }
    }

    class ADWebChromeClient extends WebChromeClient {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // When changes are not allowed, the title is not passed on at all, although the
            // superclass still receives it.
            if (isAllowWebPageChangeTitle)
                try {
                    // Drops titles that begin with the 14-character "data:text/html" and are
                    // longer than that. A null title throws inside the try and is reported under
                    // the bare REPORT_LANDPAGE_ action.
                    if (!(title.length() > 14 && (title.substring(0, 14).equals("data:text/html")))) {
                        X5WebView.this.setGrantContentTitle(title);
                    }
                } catch (Exception e) {
                    try {
                        e.printStackTrace();
                        Log.e("Ch4omeLite", "catch error in onReceivedTitle, report an error!");
                        X5WebView.this.Ch4omeLiteAsyncReport(X5WebView.this.current_url, "REPORT_LANDPAGE_", "In onReceivedTitle() ==> " + e.getMessage());
                    } catch (Exception ee) {
                        ee.printStackTrace();
                        Log.e("Ch4omeLite", "Damn...");
                    }
                }
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            try {
                // At 100 the bar is hidden and the view's height is checked; any lower value shows
                // the bar again if it was hidden and sets its progress.
                if (newProgress == 100) {
                    int webview_height = X5WebView.this.getHeight();
                    int webview_width = X5WebView.this.getWidth();
                    Log.i("Ch4omeLite", "size rerange to h=" + String.valueOf(webview_height) + ", w=" + String.valueOf(webview_width));
                    if (webview_height < 200) {
                        // Requested height is screen height minus the reserved title height, for
                        // example 1920 - 150 = 1770 pixels, while the width is kept as it is.
                        int custom_height = X5WebView.this.getContext().getResources().getDisplayMetrics().heightPixels - X5WebView.this.CUSTOM_TITLE_HEIGHT;
                        Log.i("Ch4omeLite", "Requesting rerange to h=" + String.valueOf(custom_height) + ", w=" + String.valueOf(webview_width));
                        X5WebView.this.mListener.onCh4omeResizing(X5WebView.this, custom_height, webview_width);
                    }
                    pbar.setVisibility(View.GONE);
                } else {
                    if (pbar.getVisibility() == View.GONE) {
                        pbar.setVisibility(View.VISIBLE);
                    }
                    pbar.setProgress(newProgress);
                }
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                    Log.e("Ch4omeLite", "catch error in onProgressChanged, report an error!");
                    X5WebView.this.Ch4omeLiteAsyncReport(X5WebView.this.current_url, "REPORT_LANDPAGE_ERR", "In onProgressChanged() ==> " + e.getMessage());
                } catch (Exception ee) {
                    ee.printStackTrace();
                    Log.e("Ch4omeLite", "Damn...");
                }
            }
            super.onProgressChanged(view, newProgress);
        }
    }

    class WebViewDownloadListener implements DownloadListener {

        @Override
        public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            if (null == X5WebView.this.datamodel) {
                Log.e("Ch4omeLite", "load APK install without bundle ???");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                X5WebView.this.grand.startActivity(intent);
                return;
            }

            // 执行QQ下载助手操作
            boolean startQQDLSuccess = QQDLHelper.startQQDLHelper(X5WebView.this.getContext(), X5WebView.this.datamodel);
            if (startQQDLSuccess) {
                return;
            }

            try {
                if (X5WebView.this.datamodel.getNativeMaterial().sub_category == 2 &&
                        X5WebView.this.datamodel.getExpFeature().contains("303")) {
                    mDialog = invokeIncitePopup();
                    EventHelper.registCloseDialogEvent(mDialog);
                }

                // Guesses a file name from the URL with a generic binary type; the random UUID and
                // the apk extension are the fallbacks when the URL gives no usable name.
                String fileName = ICliUtils.HTTPUtils.guessFileName(url, "", "application/octet-stream", UUID.randomUUID().toString(), "apk");
                DownloadMan dman = DownloadMan.builder(X5WebView.this.getContext().getApplicationContext())
                        .fileName(fileName)
                        .downloadUrl(url)
                        .notification(DownloadNotification.newInstance(X5WebView.this.grand.getApplicationContext(), X5WebView.this.datamodel, X5WebView.this.datamodel.getStash("alter_rcv_tag", "lpload")))
                        .build();


                // Only a manager still in the pending state is started and reported, so a builder
                // that returns an already running job does not start it twice.
                if (dman.getDownloadManStatus() == DownloadMan.DOWNMAN_PENDING) {
                    X5WebView.this.Ch4omeLiteAsyncReport(X5WebView.this.current_url, "REPORT_DOWNLOAD_START", "");
                    dman.startDownload(X5WebView.this.getContext(), "");
                } else {
                    Log.i("Ch4omeLite", "Already started???");
                }

                // Builder results that are the same instance as the last one keep their existing
                // listener; adding another would duplicate every progress and finish callback.
                if (dman == mDownloadMan) {
                    Log.w("Ch4omeLite", "Duplicate download -- give up");
                } else {
                    mDownloadMan = dman;
                    dman.setDownloadProgressListener(new DownloadMan.DownloadProgressListener() {
                        @Override
                        public void onProgressChanged(String[] job_detail, long downloaded_bytes, long total) {
                            // Integer percentage from the float ratio, for example 2,500,000 of
                            // 10,000,000 bytes gives 25.
                            int progress = (int) (((float) downloaded_bytes / (float) total) * 100);
                            Log.i("Ch4omeLite", "filename=\"" + job_detail[0] + "\", target=\"" + job_detail[1] +
                                    "\", downloaded_bytes=" + String.valueOf(downloaded_bytes) +
                                    ", total=" + String.valueOf(total) +
                                    ", percentage=" + progress + "%");
                            Bundle formal = new Bundle();
                            formal.putString("fileurl", job_detail[0]);
                            formal.putString("localpath", job_detail[1]);
                            formal.putLong("filelength", total);
                            formal.putLong("downloadbyte", downloaded_bytes);
                            if (null != X5WebView.this.datamodel) {
                                // isShowImage is set only when an ad object exists, and is true
                                // when its features contain 300.
                                formal.putBoolean("isShowImage", X5WebView.this.datamodel.getExpFeature().contains("300"));
                            }
                            X5WebView.this.mListener.onDownloadFileProgress(X5WebView.this, formal);

                            if (null != mDialog) {
                                mDialog.setProgress(progress);
                            }
                        }

                        @Override
                        public void onDownloadFinished(String[] job_detail) {
                            // Reports the finish, then reads the package name from the saved file.
                            // A real name starts the install flow and tells the listener; an empty
                            // name or "none" is treated as a parse failure.
                            X5WebView.this.Ch4omeLiteAsyncReport(X5WebView.this.current_url, "REPORT_DOWNLOAD_FINISH", "");
                            try {
                                String apk_name = ICliUtils.APKUtils.getPackageName(X5WebView.this.getContext(), job_detail[1]);
                                if (!TextUtils.isEmpty(apk_name) && !"none".equals(apk_name)) {
                                    Bundle pm_request = new Bundle();
                                    pm_request.putString("package_path", job_detail[1]);
                                    pm_request.putString("search_id", X5WebView.this.datamodel.getSearchID());
                                    String rcvTag = X5WebView.this.datamodel.getStash("alter_rcv_tag", "lpload");
                                    // The receiver tag is copied into the rcv_title stash before
                                    // the install jump, so whatever handles the install can read
                                    // it from the ad object.
                                    X5WebView.this.datamodel.putStash("rcv_title", rcvTag);
                                    new ADBrowserHelper.Builder().jumpPmInstall(X5WebView.this.getContext(),
                                            X5WebView.this.datamodel, X5WebView.this.datamodel.getSearchID(), job_detail[1], url).jump();

                                    Bundle tofw = new Bundle();
                                    tofw.putString("fileurl", job_detail[0]);
                                    tofw.putString("localpath", job_detail[1]);
                                    tofw.putBundle("pm_request", pm_request);
                                    X5WebView.this.mListener.onDownloadFileFinish(X5WebView.this, tofw);
                                } else {
                                    // parse failed
                                    Bundle formal = new Bundle();
                                    formal.putString("url", url);
                                    formal.putString("fileurl", job_detail[0]);
                                    formal.putString("localpath", job_detail[1]);
                                    X5WebView.this.mListener.onDownloadFileFailed(X5WebView.this, formal);
                                    X5WebView.this.Ch4omeLiteAsyncReport(X5WebView.this.current_url, "REPORT_DOWNLOAD_ERROR", "PKG_PARSE_ERROR");
                                }
                            } catch (Exception rune) {
                                Log.e("Ch4omeLite", "Cannot invoke ADBrowser for package install!");
                                rune.printStackTrace();
                                BugMan.AsyncReportException(this, rune.getMessage(), rune);
                            }
                            // Runs after both outcomes. With feature 901 and an Activity context,
                            // the hosting activity is closed once the download completes.
                            if (X5WebView.this.datamodel != null &&
                                    X5WebView.this.datamodel.getExpFeature().contains("901") &&
                                    X5WebView.this.getContext() instanceof Activity) {
                                ((Activity) X5WebView.this.getContext()).finish();
                            }
                        }

                        @Override
                        public void onDownloadQueue() {

                        }

                        @Override
                        public void onDownloadPause() {

                        }

                        @Override
                        public void onDownloadInterruptted(String[] job_detail) {
                            try {
                                // The last element of job_detail is sent as the error text, and an
                                // empty string is sent when it is null.
                                X5WebView.this.Ch4omeLiteAsyncReport(X5WebView.this.current_url, "REPORT_DOWNLOAD_ERROR",
                                        job_detail[job_detail.length - 1] == null ? "" : job_detail[job_detail.length - 1]);
                            } catch (Exception ee) {
                                ee.printStackTrace();
                                BugMan.AsyncReportException(this, ee.getMessage(), ee);
                            }
                        }

                        @Override
                        public void onTargetApkInstalled(String[] job_detail) {
                        }
                    });
                }
            } catch (Exception e) {
                // A null exception message is replaced by the class name, so the report always
                // carries some text.
                String errmessage = e.getMessage();
                if (null == errmessage) {
                    if (null == e.getClass().getName()) {
                        errmessage = "unknown";
                    } else {
                        errmessage = e.getClass().getName();
                    }
                }
                X5WebView.this.Ch4omeLiteAsyncReport(X5WebView.this.current_url, "REPORT_DOWNLOAD_ERROR", errmessage);
                e.printStackTrace();
            }
        }

    }

    @Override
    public void force_stop() {
        if (!ALIVE_FLAG) {
            Log.w("Ch4omeLite", "Already released ...");
            return;
        }
        ALIVE_FLAG = false;
        if ((System.currentTimeMillis() - begin_time) < 3000 && (!isJSLoadSuccess)) {
            /* stop too fast, seems suspicious */
            Ch4omeLiteAsyncReport(X5WebView.this.current_url, "REPORT_USER_UNCARE_CLICK", "NONE");
        }
        post(new Runnable() {
            @Override
            public void run() {
                __force__stop__();
            }
        });
    }

    private void __force__stop__() {
        Log.i("Ch4omeLiteLite", "Stop performs anything and await further operation");
        // The download listener goes first, so a page event while stopping cannot start a new
        // download.
        setDownloadListener(null);
        stopLoading();
        // Replaces the page with a nearly empty document so that no landing-page content stays
        // visible or running.
        loadData("<title> </title>", "text/html; charset=UTF-8", null);
        removeAllViews();
        // The exit report uses current_url, which teardown leaves unchanged because loadData does
        // not go through loadUrl.
        Ch4omeLiteAsyncReport(this.current_url, "REPORT_LANDPAGE_EXIT", "NONE");

        try {
            // Sleeps 100 ms on the thread running the posted runnable, which is the view's UI
            // thread.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Bundle formal = new Bundle();
        formal.putString("dead", "dead");
    }

    @Override
    public boolean keyDownEventCallBack() { // returns true when the back event is consumed here

        // Checks happen in order. A shown store-guide dialog consumes the key. With history and a
        // finished landing page, the view goes back. With history but no finished page, or with no
        // history, the browser is stopped and false lets the activity handle BACK.
        boolean result;
        if (isGuideToAppstore()) {
            return true;
        } else if (this.canGoBack()) {
            if (!PAGE_LOAD_FINISH) {
                Log.i("Ch4omeLite", "The land page didn't load correctly in this session, send BACK event to activity instead of webview.");
                force_stop(); /* force stoppppp */
                result = false;
            } else {
                this.goBack();
                result = true;
            }
        } else {
            // 页面不能返回时，关闭内置浏览器
            force_stop();
            return false;
        }
        return result;
    }

    @Override
    public boolean isGuideToAppstore() {
        // 引导跳转应用商店弹窗
        boolean isGuide = true;

        long timeAppAdd = UniBundle.getLong("sp_time_app_add");
        long timeGuideToAppstore = UniBundle.getLong("sp_time_guide_to_appstore");
        long chanceGuideToAppstore = UniBundle.getLong("sp_chance_guide_to_appstore");
        // Despite its name, a true value here is what allows the guide, for example an app added
        // within the last day with no guide shown today.
        boolean isCoolingLock = (ICliUtils.DateUtils.isWithInDays(timeAppAdd, 1) || ICliUtils.DateUtils.isWithInDays(chanceGuideToAppstore, 1));

        if (isCoolingLock) {
            if (!ICliUtils.DateUtils.isToday(timeGuideToAppstore)) {
                isGuide = true;
            } else {
                isGuide = false;
            }
        } else {
            isGuide = false;
        }

        if (isGuide && datamodel != null && String.valueOf(datamodel.getExpFeature()).contains("409")) {
            new GuideToAppstoreDialog(getContext(), datamodel).show();

            UniBundle.putLong("sp_time_guide_to_appstore", new Date().getTime());

            /** 加入打点上报 **/
            Map<String, String> param = new HashMap<>();
            param.put("t", "sdk_incite");
            param.put("op1", "SHOW_LANDPAGE_GUIDE_TO_APPSTORE");
            // Carries the memberid stash entry as op3, or an empty string when none is stored.
            param.put("op3", datamodel.getStash("memberid", ""));
            param.put("opt_v", "1.849-spe2");
            param.put("opt_adslotid", "7220135");
            HttpLite.get().doGet("http://rcv.example/trace", param, null);

            return true;
        } else {
            return false;
        }
    }

    /**
     * True whenever isSameUrl is false, so a redirect that ends at the same address is not
     * counted.
     */
    private boolean isRedirect(String url) {/* on most case, a redirect is transparent and we can hardly notice that ... */
        if (!isSameUrl(url)) {
            return true;
        }

        return false;
    }

    private boolean isSameUrl(String url) {
        if (url != null && (url.equals(this.current_url) || url.substring(0, url.length() - 1).equals(this.current_url))) {
            return true;
        }
        return false;
    }

    @Override
    protected void onDetachedFromWindow() {

        // The timer is only cancelled when one was set; after cancel it cannot be reused.
        if (null != addCoinTimer) {
            addCoinTimer.cancel();
        }
        super.onDetachedFromWindow();
    }

    /**
     * 加载生命周期通知JS
     *
     * @param lifecycle 生命周期
     */
    @Override
    public void loadLifeCycle(String lifecycle) {
        // Passes the lifecycle name to the JS bridge object, which tells the page.
        if (null != mJSCallback) {
            mJSCallback.loadLifeCycle(lifecycle);
        }
    }

    /**
     * 获取落地页的链接
     */
    @Override
    public String getCurPageUrl() {
        // Returns the engine's current address, which can differ from current_url after redirects
        // or the error page.
        return getUrl();
    }

    /**
     * 执行JS
     *
     * @param js 待执行的脚本
     */
    @Override
    public void loadJs(String js) {
        // Empty scripts are ignored. From KitKat the script runs through evaluateJavascript and
        // its result is discarded. Older levels use super.loadUrl, which leaves current_url and
        // begin_time untouched.
        if (TextUtils.isEmpty(js)) {
            return;
        }

        try {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                this.evaluateJavascript(js, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {

                    }
                });
            } else {
                super.loadUrl(js);
            }
        } catch (Exception e) {
            e.printStackTrace();
            BugMan.AsyncReportException(this, e.getMessage(), e);
        }

    }

    /**
     * Click time set from outside; reports add opt_click_to_now only while it is positive.
     */
    private long mClickTime;

    @Override
    public void setClickTime(long time) {
        mClickTime = time;
    }

    @Override
    public long getClickTime() {
        return mClickTime;
    }

    @Override
    public void addJsInterface(Object object, String name) {
        addJavascriptInterface(object, name);
    }

    private void loadTraceJsIfNeeded() {

        // Skipped when current_url is null or isChiTu accepts it. Otherwise the configured trace
        // script, or a built-in default when the setting is empty, is injected, followed by a
        // performance script.
        if (current_url != null && !ICliUtils.APKUtils.isChiTu(current_url)) {

            String traceJsUrl = GlobalConfig.getInstance().getChromeTraceJs();
            if (TextUtils.isEmpty(traceJsUrl)) {
                String traceJs = "//cdn.example/trace/trace.js?auto=1";
                Ch4omeHelper.injectJSSDK(this, traceJs);
            } else {
                Ch4omeHelper.injectJSSDK(this, traceJsUrl);
            }
            /* inject performance report here */
            Ch4omeHelper.injectJSSDK(this, "https://static-oss.example/npm/performance/performance.js");
        }
    }

    /**
     * 获取布局参数
     */
    @Override
    public ViewGroup.LayoutParams getViewParams() {
        return getLayoutParams();
    }

    /**
     * 设置布局参数
     */
    @Override
    public void setViewParams(ViewGroup.LayoutParams params) {
        setLayoutParams(params);
    }

    /**
     * 加载网页地址
     *
     * @param url 网页地址
     */
    @Override
    public void loadWebUrl(String url) {
        loadUrl(url);
    }


    // 获取积分
    protected int getCoin() {
        int coin = 0;
        try {
            if (null != this.datamodel) {
                // 得到金币
                coin = this.datamodel.getNativeMaterial().coin;
                int coinType = this.datamodel.getStash("coin_type", 0);
                if (coinType == 1) {
                    coin = 6 * coin;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            BugMan.AsyncReportException(this, e);
        }
        return coin;
    }

    /**
     * 获取JS回调对象
     */
    @Override
    public JSCallback getJSCallback() {
        return mJSCallback;
    }
}
