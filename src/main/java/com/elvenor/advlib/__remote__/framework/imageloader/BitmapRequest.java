/*
 * Loads bitmaps by URL on a pool of worker threads and hands each result or failure to the
 * caller's callback. submit wraps each request in a DownloadBitmapTask. The task first asks
 * ImgCache for a cached bitmap. Only on a miss does it download the whole body into memory, decode
 * it, report it and push it into the cache. The pool is created on the first submit and shared by
 * all requests made through the same BitmapRequest, and callbacks run on a pool thread rather than
 * the caller's thread.
 */
package com.elvenor.advlib.__remote__.framework.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.core.clicache.universe.ImgCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BitmapRequest implements ImageRequest<Bitmap> {
    private ExecutorService executorService;


    /**
     * Returns at once; the bitmap or the error arrives later through listener, on one of the pool
     * threads.
     */
    @Override
    public void submit(BitmapCallback<Bitmap> listener, String url, int width, int height) {
        executorService().submit(new DownloadBitmapTask(url, listener));
    }

    /**
     * Synchronized so that two threads calling submit together cannot each create a pool. The pool
     * has six threads, so at most six downloads run at once and later tasks wait in the pool's
     * queue.
     */
    private synchronized ExecutorService executorService() {
        if (executorService == null) {
            executorService = Executors.newFixedThreadPool(6);
        }
        return executorService;
    }

    /**
     * One download job. The listener may be null; the download and the cache push still happen,
     * but nothing is notified.
     */
    public class DownloadBitmapTask implements Runnable {
        private BitmapCallback<Bitmap> listener;
        private String mUrl;

        DownloadBitmapTask(String url, BitmapCallback<Bitmap> listener) {
            mUrl = url;
            this.listener = listener;
        }

        @Override
        public void run() {
            InputStream inputStream = null;
            try {
                // A cache hit skips the network entirely and is delivered without being pushed to
                // the cache again.
                Bitmap bitmapCache = ImgCache.BlockingBitmapPuller(mUrl);
                if (bitmapCache != null) {
                    if (listener != null) {
                        listener.onResourceReady(bitmapCache);
                    }
                    return;
                }
                URL urlhandle = new URL(mUrl);
                URLConnection conn = urlhandle.openConnection();
                inputStream = conn.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len = 0;
                // read returns -1 at end of stream and up to 1024 bytes otherwise, so the loop
                // copies the full body into memory before decoding starts.
                while ((len = inputStream.read(buffer)) > -1) {
                    baos.write(buffer, 0, len);
                }
                baos.flush();
                // decodeStream returns null instead of throwing when the bytes are not an image;
                // the check below turns that into an IOException so it reaches onLoadFailed like
                // any other failure.
                Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(baos.toByteArray()));
                if (bitmap == null) {
                    throw new IOException("not a decodable image: " + mUrl);
                }
                if (listener != null) {
                    listener.onResourceReady(bitmap);
                }
                // The listener is told before the bitmap is cached, so a callback that throws
                // skips the cache push and then also gets onLoadFailed from the catch below.
                ImgCache.AsyncBitmapPusher(mUrl, bitmap);
                baos.close();
                inputStream.close();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                if (listener != null) {
                    listener.onLoadFailed(e);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (listener != null) {
                    listener.onLoadFailed(e);
                }
            } finally {
                // Runs on every path, including the early return on a cache hit, where inputStream
                // is still null.
                ICliUtils.IOUtil.close(inputStream);
            }
        }
    }
}
