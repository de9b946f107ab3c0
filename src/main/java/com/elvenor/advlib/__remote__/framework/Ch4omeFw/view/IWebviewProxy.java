package com.elvenor.advlib.__remote__.framework.Ch4omeFw.view;

import android.content.Context;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.elvenor.advlib.__remote__.framework.Ch4omeFw.ICh4omeLike;

/**
 * One handle on a landing-page view of either engine, for QKWebPool and ADBrowser. The view is a
 * ViewGroup; the last four members are its own.
 */
public interface IWebviewProxy extends ICh4omeLike {
    /** Loads the landing page, with its reports. */
    void loadWebUrl(String url);

    /** Loads without the landing-page bookkeeping (warm-up, error page). */
    void realLoadURL(String url);

    void loadJs(String js);

    String getCurPageUrl();

    void addJsInterface(Object object, String name);

    ViewGroup.LayoutParams getViewParams();

    void setViewParams(ViewGroup.LayoutParams params);

    Context getContext();

    ViewParent getParent();

    void removeAllViews();

    void destroy();
}
