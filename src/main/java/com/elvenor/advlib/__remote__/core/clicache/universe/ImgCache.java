package com.elvenor.advlib.__remote__.core.clicache.universe;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.LruCache;

import com.elvenor.advlib.__remote__.core.ICliUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetched bitmaps by URL: in memory (LRU, an eighth of the heap) and as PNG files under the app's
 * cache dir, named by the MD5 of the URL, so they outlive the process.
 */
public class ImgCache {

    private static final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    private static final ExecutorService writer = Executors.newSingleThreadExecutor();

    private static File fileOf(String url) {
        byte[] bytes = url.getBytes();
        File dir = new File(ICliUtils.ContextUtil.getAppContext().getCacheDir(), "cpc_img_cache");
        dir.mkdirs();
        return new File(dir, ICliUtils.byteMD5(bytes, 0, bytes.length));
    }

    /**
     * The cached bitmap, from memory else from disk; null when absent or unreadable. Blocks on the
     * disk read, so call it off the main thread.
     */
    public static Bitmap BlockingBitmapPuller(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Bitmap bitmap = memory.get(url);
        if (bitmap != null) {
            return bitmap;
        }
        try {
            File file = fileOf(url);
            bitmap = file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
            if (bitmap != null) {
                memory.put(url, bitmap);
            }
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Keeps the bitmap in memory at once and writes it to disk in the background.
     */
    public static void AsyncBitmapPusher(final String url, final Bitmap bmp) {
        if (TextUtils.isEmpty(url) || bmp == null) {
            return;
        }
        memory.put(url, bmp);
        writer.execute(new Runnable() {
            @Override
            public void run() {
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(fileOf(url));
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    ICliUtils.IOUtil.close(out);
                }
            }
        });
    }
}
