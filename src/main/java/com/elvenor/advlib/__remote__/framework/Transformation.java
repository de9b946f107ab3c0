package com.elvenor.advlib.__remote__.framework;

import android.graphics.Bitmap;

/**
 * Changes a loaded bitmap before ImageLoader shows it; runs off the main thread. The bitmap is
 * null when the load failed.
 */
public interface Transformation {
    Bitmap transform(Bitmap bitmap);
}
