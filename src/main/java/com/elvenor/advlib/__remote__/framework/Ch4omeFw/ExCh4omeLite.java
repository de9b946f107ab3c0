package com.elvenor.advlib.__remote__.framework.Ch4omeFw;

import android.content.Context;

/**
 * The system-WebView landing-page view the pool builds; the place for extensions of Ch4omeLite.
 */
public class ExCh4omeLite extends Ch4omeLite {
    public ExCh4omeLite(Context context) {
        super(context);
    }
}
