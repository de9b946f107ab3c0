package com.elvenor.advlib.__remote__.framework.imageloader;

/**
 * Receives the result of an image load; a failure is ignored unless onLoadFailed is overridden.
 */
public abstract class BitmapCallback<T> {

    public abstract void onResourceReady(T resource);

    public void onLoadFailed(Exception e) {
    }
}
