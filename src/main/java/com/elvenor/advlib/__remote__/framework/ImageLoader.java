package com.elvenor.advlib.__remote__.framework;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.elvenor.advlib.__remote__.framework.imageloader.BitmapCallback;
import com.elvenor.advlib.__remote__.framework.imageloader.BitmapRequest;

/**
 * Loads images by URL (ImgCache first, then the network) through one shared BitmapRequest, and
 * hands the results to the main thread. A failed load leaves the view as it was.
 */
public class ImageLoader {

    /** The SDK's image CDN, where its own pictures (e.g. incite_video_replay.png) live. */
    public static final String HOST_IMG_CDN = "https://img.adsdk.example/";

    private static ImageLoader instance;

    private final BitmapRequest bitmapRequest = new BitmapRequest();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized ImageLoader get() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    public void load(String url, ImageView view) {
        with(url, view).start();
    }

    public Request with(String url, ImageView view) {
        return new Request(url, view);
    }

    public Request load(String url) {
        return new Request(url, null);
    }

    /**
     * A copy of src masked by a rounded rectangle of the given corner radius.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap src, float radiusPx) {
        Bitmap output = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawRoundRect(new RectF(0, 0, src.getWidth(), src.getHeight()), radiusPx, radiusPx, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(src, 0, 0, paint);
        return output;
    }

    public class Request {
        private final String url;
        private final ImageView view;
        private Transformation transformation;

        Request(String url, ImageView view) {
            this.url = url;
            this.view = view;
        }

        public Request transformation(Transformation transformation) {
            this.transformation = transformation;
            return this;
        }

        /** Loads into the view given to with(). */
        public void start() {
            into(new BitmapCallback<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap bitmap) {
                    if (bitmap != null) {
                        view.setImageBitmap(bitmap);
                    }
                }
            });
        }

        /** Loads, transforms off the main thread, and calls back on the main thread. */
        public void into(final BitmapCallback<Bitmap> callback) {
            bitmapRequest.submit(new BitmapCallback<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap bitmap) {
                    final Bitmap result = transformation == null ? bitmap : transformation.transform(bitmap);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResourceReady(result);
                        }
                    });
                }

                @Override
                public void onLoadFailed(final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onLoadFailed(e);
                        }
                    });
                }
            }, url, 0, 0);
        }
    }
}
