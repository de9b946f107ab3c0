package com.elvenor.advlib.__remote__.framework.Ch4omeFw;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.framework.Ch4omeFw.view.IWebviewProxy;

/**
 * The page's bridge, window.cpcAndroid: the page reads the view's ad and target URL from it, and
 * the host's lifecycle is passed on to the page's window.cpcJs.
 */
public class JSCallback {
    private final IWebviewProxy mProxy;
    private AdsObject mDatamodel;
    private String mTargetUrl;

    public JSCallback(Context context, IWebviewProxy proxy) {
        mProxy = proxy;
    }

    public void setDatamodel(AdsObject datamodel) {
        mDatamodel = datamodel;
    }

    public void setTargetUrl(String url) {
        mTargetUrl = url;
    }

    /** The ad as JSON, "" before the view has one. */
    @JavascriptInterface
    public String getDatamodel() {
        return mDatamodel == null ? "" : mDatamodel.toBinderHappy();
    }

    @JavascriptInterface
    public String getTargetUrl() {
        return mTargetUrl;
    }

    /** Calls window.cpcJs.&lt;lifecycle&gt;() when the page defines it. */
    public void loadLifeCycle(String lifecycle) {
        String fn = "window.cpcJs." + lifecycle;
        mProxy.loadJs("window.cpcJs && " + fn + " && " + fn + "();");
    }
}
