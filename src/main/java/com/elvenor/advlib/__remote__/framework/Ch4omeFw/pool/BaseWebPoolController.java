/*
 * Builds the web view proxies the pool hands out, and tears them down. The one-argument create
 * gives the lite view. The two-argument create gives the X5 view only when X5 is supported and
 * either the switch is open or fec contains "333". reset does nothing.
 */
package com.elvenor.advlib.__remote__.framework.Ch4omeFw.pool;

import android.content.Context;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.elvenor.advlib.__remote__.__bootstrap__.Stabber;
import com.elvenor.advlib.__remote__.framework.Ch4omeFw.ExCh4omeLite;
import com.elvenor.advlib.__remote__.framework.Ch4omeFw.ExX5WebView;
import com.elvenor.advlib.__remote__.framework.Ch4omeFw.WebviewFactory;
import com.elvenor.advlib.__remote__.framework.Ch4omeFw.view.IWebviewProxy;

public class BaseWebPoolController implements IWebPoolController {
  public BaseWebPoolController() {
  }
  
  public IWebviewProxy create(Context context) {
    return new ExCh4omeLite(context);
  }
  
  public IWebviewProxy create(Context context, String fec) {
    // For example, with X5 supported, fec "334333" yields an X5 view even with the switch closed;
    // without X5 support every call falls through to the lite view.
    if (WebviewFactory.isSupportX5() && (Stabber.isQukanX5SwitchOpen() || (fec != null && fec.contains("333")))) {
      return new ExX5WebView(context);
    }
    return new ExCh4omeLite(context);
  }
  
  public void reset(IWebviewProxy agentWebView) {
  }
  
  /**
   * Takes the view out of its parent, if it still has one, then tears it down. The view must be a
   * ViewGroup for these casts.
   */
  public void destroy(IWebviewProxy agentWebView) {
    if (agentWebView != null) {
      ViewParent parent = agentWebView.getParent();
      if (parent != null) {
        ViewGroup parentView = (ViewGroup) parent;
        parentView.removeView((ViewGroup) agentWebView);
      }
      agentWebView.removeAllViews();
      agentWebView.destroy();
    }
  }
}
