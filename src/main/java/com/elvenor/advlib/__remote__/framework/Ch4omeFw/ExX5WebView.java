package com.elvenor.advlib.__remote__.framework.Ch4omeFw;

import android.content.Context;

/**
 * The TBS (X5) landing-page view the pool builds; the place for extensions of X5WebView.
 */
public class ExX5WebView extends X5WebView {
    public ExX5WebView(Context context) {
        super(context);
    }
}
