package com.elvenor.advlib.__remote__.framework.Ch4omeFw;

import android.content.Context;

import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.framework.Ch4omeFw.view.IWebviewProxy;

/**
 * The page's bridge, window.cpcAndroid: it holds the view's ad and target URL, and passes the
 * host's lifecycle on to the page's window.cpcJs.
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

    /** Calls window.cpcJs.&lt;lifecycle&gt;() when the page defines it. */
    public void loadLifeCycle(String lifecycle) {
        String fn = "window.cpcJs." + lifecycle;
        mProxy.loadJs("window.cpcJs && " + fn + " && " + fn + "();");
    }
}
