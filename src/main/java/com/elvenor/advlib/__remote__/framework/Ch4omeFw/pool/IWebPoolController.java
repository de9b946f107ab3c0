/*
 * Lets the pool create web view proxies, plain or picked by a fec string, and reset or destroy
 * them.
 */
package com.elvenor.advlib.__remote__.framework.Ch4omeFw.pool;

import android.content.Context;

import com.elvenor.advlib.__remote__.framework.Ch4omeFw.view.IWebviewProxy;

public interface IWebPoolController {
  IWebviewProxy create(Context context);
  
  IWebviewProxy create(Context context, String fec);
  
  void reset(IWebviewProxy agentWebView);
  
  void destroy(IWebviewProxy agentWebView);
}
