/*
 * Checks the local video proxy: a URL from getCacheBaseUrl is served while the upstream file is
 * fetched and stored, later reads and range reads come from the stored file, a missing upstream
 * file gives 404, and terminate drops the status to -1. play acts as the player, asserting the
 * status before it reads the body.
 */
package com.elvenor.advlib.__remote__.core.clicache.videocache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import com.elvenor.advlib.__remote__.SdkTestBase;
import com.elvenor.advlib.__remote__.core.ICliUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;

public class CPCVideoCacheTest extends SdkTestBase {

    private static final String VIDEO = "http://video.adsdk.example/demo.mp4";

    /** What the player gets for url from byte from on, after checking the status code. */
    private static byte[] play(String url, long from, int status) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Only a positive offset adds a Range header, so from 0 asks for the whole body and
        // expects 200, while 1000 asks for bytes 1000 to the end and expects 206.
        if (from > 0) {
            conn.setRequestProperty("Range", "bytes=" + from + "-");
        }
        assertEquals(status, conn.getResponseCode());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Error statuses are not read; the method then returns an empty array, which the 404 call
        // ignores.
        if (status < 400) {
            InputStream in = conn.getInputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
        }
        return bytes.toByteArray();
    }

    @Test
    public void servesTheVideoWhileStoringItThenFromTheStore() throws Exception {
        // getInstance can hand back an instance left by an earlier test; terminating it and asking
        // again must give a different object, as assertNotSame checks.
        VideoCache stale = CPCVideoCache.getInstance(app);
        stale.terminate();
        VideoCache cache = CPCVideoCache.getInstance(app); // a new one, in this test's cache dir
        assertNotSame(stale, cache);
        assertEquals(1, cache.getCliCashStatus());
        byte[] video = Files.readAllBytes(Paths.get("stubs/www/video.adsdk.example/demo.mp4"));
        String local = cache.getCacheBaseUrl(VIDEO);

        assertArrayEquals(video, play(local, 0, 200));
        byte[] key = VIDEO.getBytes("UTF-8");
        // The stored file is named by the MD5 of the URL's UTF-8 bytes, under aiclk_video in the
        // app cache dir; it may be written after the first play returns, hence the wait.
        File stored = new File(app.getCacheDir(), "aiclk_video/" + ICliUtils.byteMD5(key, 0, key.length));
        waitFor(stored::isFile);
        assertArrayEquals(video, play(local, 0, 200));
        assertArrayEquals(Arrays.copyOfRange(video, 1000, video.length), play(local, 1000, 206));
        // A single upstream request in total shows that the second full read and the range read
        // were served from the stored file.
        assertEquals(1, server.requests("video.adsdk.example", "/demo.mp4").size());

        play(cache.getCacheBaseUrl("http://video.adsdk.example/none.mp4"), 0, 404);

        cache.terminate();
        assertEquals(-1, cache.getCliCashStatus());
    }
}
