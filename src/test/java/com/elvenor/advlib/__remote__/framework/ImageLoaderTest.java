/*
 * Tests ImageLoader against the test server. A load fetches the image once and shows it in the
 * view, and later loads of the same URL come from a cache without a new request. emptyMemoryCache
 * evicts ImgCache's static LruCache reflectively before each test, and once mid-test, so the load
 * after it must be served from the disk directory. Failures are checked through
 * BitmapCallback.onLoadFailed, both for a missing image and for a body that does not decode.
 */
package com.elvenor.advlib.__remote__.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;

import com.elvenor.advlib.__remote__.SdkTestBase;
import com.elvenor.advlib.__remote__.core.clicache.universe.ImgCache;
import com.elvenor.advlib.__remote__.framework.imageloader.BitmapCallback;
import com.elvenor.stubs.StandInServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowBitmapFactory;

public class ImageLoaderTest extends SdkTestBase {

    private static final String HOST = "img.adsdk.example";
    /**
     * Requests for URL are logged under HOST, so HOST_IMG_CDN resolves to that host in these
     * tests.
     */
    private static final String URL = ImageLoader.HOST_IMG_CDN + "incite_video_replay.png";

    @Before
    public void emptyMemoryCache() throws Exception {
        Field memory = ImgCache.class.getDeclaredField("memory");
        memory.setAccessible(true);
        ((android.util.LruCache<?, ?>) memory.get(null)).evictAll();
    }

    private static Bitmap shown(ImageView view) {
        Drawable d = view.getDrawable();
        // Assumes the loader sets a BitmapDrawable. Null means nothing is shown yet.
        return d == null ? null : ((BitmapDrawable) d).getBitmap();
    }

    @Test
    public void loadsTransformedIntoTheViewThenFromTheCacheWithoutARequest() throws Exception {
        // One-element arrays let the anonymous transformation hand results back to the test.
        final Bitmap[] fetched = new Bitmap[1];
        final Bitmap[] rounded = new Bitmap[1];
        final boolean[] offMain = new boolean[1];
        ImageView icon = new ImageView(app);
        ImageLoader.get().with(URL, icon).transformation(new Transformation() {
            @Override
            public Bitmap transform(Bitmap bitmap) {
                // The transformation runs off the main thread, and the view is updated afterwards.
                offMain[0] = Looper.myLooper() != Looper.getMainLooper();
                fetched[0] = bitmap;
                return rounded[0] = ImageLoader.getRoundedCornerBitmap(bitmap, 9.6f);
            }
        }).start();
        waitFor(() -> shown(icon) != null);
        assertSame(rounded[0], shown(icon));
        assertTrue(offMain[0]);
        // The served image is 48 px square. Rounding the corners keeps that size.
        assertEquals(48, fetched[0].getWidth());
        assertEquals(48, rounded[0].getHeight());
        // Only one request reaches the server for the first load.
        assertEquals(1, server.requests(HOST, "/incite_video_replay.png").size());

        ImageView replay = new ImageView(app);
        ImageLoader.get().load(URL, replay);
        waitFor(() -> shown(replay) != null);
        // The second load has no transformation and shows the fetched bitmap, not the rounded one.
        // So the cache keeps the original.
        assertSame(fetched[0], shown(replay));

        // Out of memory, the copy on disk (written in the background) still serves.
        File dir = new File(app.getCacheDir(), "cpc_img_cache");
        // The disk copy is written in the background. The test waits for one non-empty file before
        // evicting memory, or the reload would have to fetch.
        waitFor(() -> dir.list() != null && dir.list().length == 1 && dir.listFiles()[0].length() > 0);
        emptyMemoryCache();
        ImageView again = new ImageView(app);
        ImageLoader.get().load(URL, again);
        waitFor(() -> shown(again) != null);
        // Still one request, so the reload was served from disk.
        assertEquals(1, server.requests(HOST, "/incite_video_replay.png").size());
    }

    @Test
    public void aMissingImageReachesOnLoadFailedOnTheMainThreadAndLeavesTheView() throws Exception {
        String missing = ImageLoader.HOST_IMG_CDN + "missing.png";
        ImageView view = new ImageView(app);
        // The placeholder shows the view is left as it was when the load fails.
        Bitmap placeholder = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        view.setImageBitmap(placeholder);
        ImageLoader.get().load(missing, view);
        answered(HOST, "/missing.png");

        final Exception[] failure = new Exception[1];
        final boolean[] onMain = new boolean[1];
        // into with a callback reports the same failure as load into a view, delivered on the main
        // thread.
        ImageLoader.get().load(missing).into(new BitmapCallback<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource) {
            }

            @Override
            public void onLoadFailed(Exception e) {
                onMain[0] = Looper.myLooper() == Looper.getMainLooper();
                failure[0] = e;
            }
        });
        waitFor(() -> failure[0] != null);
        assertTrue(failure[0] instanceof FileNotFoundException);
        assertTrue(onMain[0]);
        assertSame(placeholder, shown(view));

        // so does a body that is no image (decoded as a device does, to no bitmap)
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // A 200 answer whose body is no image, so the failure comes from decoding and not from the
        // HTTP status.
        server.handle(HOST, "/broken.png", r -> new StandInServer.Response(200, "image/png", "no image".getBytes()));
        final Exception[] broken = new Exception[1];
        ImageLoader.get().load(ImageLoader.HOST_IMG_CDN + "broken.png").into(new BitmapCallback<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource) {
            }

            @Override
            public void onLoadFailed(Exception e) {
                broken[0] = e;
            }
        });
        // Reaching onLoadFailed is the whole check. The exception type is not asserted here.
        waitFor(() -> broken[0] != null);
    }
}
