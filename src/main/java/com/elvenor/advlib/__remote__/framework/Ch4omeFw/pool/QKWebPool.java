/*
 * Keeps a singleton pool of pre-warmed web views in two lists: one from the plain create, and one
 * from create with "333". init must run before get or reset. It stores the base context, size and
 * controller, then fills each list with max views, each loaded with a startup console-log script.
 * get takes the head of the list that fec selects, or builds a fresh view, then rebases the view's
 * context onto the caller's. reset destroys a used view and, when fec contains "334", adds a
 * warmed replacement to the matching list.
 */
package com.elvenor.advlib.__remote__.framework.Ch4omeFw.pool;

import android.content.Context;
import android.content.MutableContextWrapper;
import android.text.TextUtils;
import android.util.Log;

import com.elvenor.advlib.__remote__.framework.Ch4omeFw.view.IWebviewProxy;

import java.util.ArrayList;
import java.util.List;

public class QKWebPool {
  private static final String TAG = QKWebPool.class.getSimpleName();
  
  private static QKWebPool instance = null;
  
  /**
   * Base context under every MutableContextWrapper the pool builds; get swaps it per caller.
   */
  private Context context;
  
  private List<IWebviewProxy> availables;
  
  private List<IWebviewProxy> x5availables;
  
  private IWebPoolController controller;
  
  private int maxSize;
  
  private QKWebPool() {
  }
  
  public static QKWebPool getInstance() {
    if (instance == null)
      instance = new QKWebPool(); 
    return instance;
  }
  
  public void init(Context context, int max, IWebPoolController controller) {
    this.context = context;
    this.maxSize = max;
    this.controller = controller;
    this.availables = new ArrayList<IWebviewProxy>(max);
    this
      .x5availables = new ArrayList<IWebviewProxy>(max);
    create();
  }
  
  private synchronized void create() {
    for (int i = 0; i < this.maxSize; i++) {
      if (this.controller != null) {
        // A MutableContextWrapper is used so get can later switch the view's base context without
        // rebuilding the view.
        IWebviewProxy webview = this.controller.create(new MutableContextWrapper(this.context));
        // Running a trivial script makes each pooled view do one load before any caller needs it.
        webview.realLoadURL("javascript:console.log(\"startup\")");
        this.availables.add(webview);
        IWebviewProxy x5webview = this.controller.create(new MutableContextWrapper(this.context), "333");
        x5webview.realLoadURL("javascript:console.log(\"startup\")");
        this.x5availables.add(x5webview);
      } 
    } 
  }
  
  public synchronized IWebviewProxy get(Context context, String fec) {
    // "334" enables taking a pooled view; "333" selects the X5 pool
    List<IWebviewProxy> tempList;
    // Examples: "334" picks availables, "334333" picks x5availables, and "333" alone, null or
    // empty gives no list, so a new view is created.
    if (TextUtils.isEmpty(fec)) {
      tempList = null;
    } else if (fec.contains("334")) {
      if (fec.contains("333")) {
        tempList = this.x5availables;
      } else {
        tempList = this.availables;
      } 
    } else {
      tempList = null;
    } 
    IWebviewProxy webview = null;
    if (tempList != null && tempList.size() > 0) {
      webview = tempList.get(0);
      // Removing the view means no two callers get the same instance; reset adds a new view rather
      // than returning this one.
      tempList.remove(0);
      // A null slot is replaced by a freshly built view, so the caller still gets one.
      if (webview == null && this.controller != null) {
        Log.d(TAG, "webpool recreate.");
        webview = this.controller.create(new MutableContextWrapper(this.context), fec);
      } 
    } else if (this.controller != null) {
      webview = this.controller.create(new MutableContextWrapper(this.context), fec);
    } 
    // The logged count covers only the plain list, not x5availables.
    Log.d(TAG, "webpool available:" + this.availables.size() + ", tag:" + webview);
    // The cast holds for views built with a MutableContextWrapper. Rebasing it ties the view to
    // the caller's context, such as an activity, instead of the one given to init.
    MutableContextWrapper weContext = (MutableContextWrapper)webview.getContext();
    weContext.setBaseContext(context);
    return webview;
  }
  
  public synchronized void reset(IWebviewProxy webview, String fec) {
    if (this.controller != null)
      this.controller.destroy(webview); 
    // Only fec with "334" refills the pool, so a view taken without it is destroyed and not
    // replaced.
    if (!TextUtils.isEmpty(fec) && fec.contains("334") && this.controller != null) {
      IWebviewProxy webviewNew = this.controller.create(new MutableContextWrapper(this.context), fec);
      webviewNew.realLoadURL("javascript:console.log(\"startup\")");
      if (fec.contains("333")) {
        this.x5availables.add(webviewNew);
      } else {
        this.availables.add(webviewNew);
      } 
    } 
  }
}
