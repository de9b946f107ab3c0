package com.elvenor.advlib.__remote__.framework.imageloader;

/**
 * Fetches the resource at url and hands it to the listener.
 */
public interface ImageRequest<T> {
    void submit(BitmapCallback<T> listener, String url, int width, int height);
}
