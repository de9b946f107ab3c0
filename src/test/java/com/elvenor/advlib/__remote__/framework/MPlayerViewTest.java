/*
 * Tests MPlayerView, the ad video view, under the shadow video view. Playback is driven by seeking
 * and advancing the main looper clock, media listeners are fired by hand, and the tracking reports
 * that reach the report host are counted. ad builds a 3-second ad whose feature ids vary per test.
 * show puts a player in an activity and counts its finish, elapsed and stall callbacks, and sent
 * parses the logged query strings. The Before step lets earlier reports land, clears the log and
 * terminates the shared VideoCache so each test's first player builds a new cache.
 */
package com.elvenor.advlib.__remote__.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import com.elvenor.advlib.__remote__.SdkTestBase;
import com.elvenor.advlib.__remote__.core.clicache.videocache.VideoCache;
import com.elvenor.advlib.__remote__.core.coreutils.CoreConstant;
import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.stubs.StandInServer;

import java.net.URLDecoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

public class MPlayerViewTest extends SdkTestBase {

    static final String VIDEO = "http://video.adsdk.example/demo.mp4";
    private static final String RCV = "rcv.adhost.example";

    /**
     * One-element arrays so the listener lambdas in show can increment them. They are reset with
     * each test instance.
     */
    private final int[] stalls = {0};
    private final int[] elapsed = {0};
    private final int[] finished = {0};

    @Before
    public void freshCacheAndReports() throws Exception {
        settle(); // reports still on their way from the test before
        server.clearRequests();
        // the next player builds a new cache in this test's cache dir
        VideoCache cache = MPlayerView.getVcacheRef();
        if (cache != null) {
            cache.terminate();
        }
    }

    /** A 3 s ad video with tracking at seconds 0 and 3. */
    public static AdsObject ad(String features) throws Exception {
        AdsObject ad = new AdsObject();
        // scale_urls maps a second of playback to the URLs hit at that second. The tests expect
        // one request at second 0 and one at second 3.
        ad.unMarshal(new JSONObject("{search_id:'v1',feature_id:'" + features + "',native_material:{type:3,duration:3,"
                + "scale_urls:{'0':['http://rcv.adhost.example/vt?s=0'],'3':['http://rcv.adhost.example/vt?s=3']},"
                + "expose_urls:['http://rcv.adhost.example/vexpose']}}"));
        return ad;
    }

    /** The player with its video in an activity's window, as a deck shows it. */
    private MPlayerView show(AdsObject ad) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MPlayerView player = new MPlayerView(activity, ad);
        player.setVideoPath(VIDEO);
        player.setOnVideoFinishListener(() -> finished[0]++);
        player.setMPlayerViewEventListener(new MPlayerView.MPlayerViewEventListener() {
            public void onDurationElapsed(MPlayerView caller) {
                elapsed[0]++;
            }

            public void onVideoStalled(MPlayerView caller) {
                stalls[0]++;
            }

            public void onVideoBeginPlaying(MPlayerView caller) {
            }
        });
        // Attaching the player to a window is what starts it, as the first test checks.
        activity.setContentView(player);
        return player;
    }

    /**
     * Seeks first, then advances the main looper one second, so the player's per-second tick reads
     * this position. Calling it twice with one value leaves the position where it was.
     */
    private static void tick(int positionMs, MPlayerView player) {
        player.seekTo(positionMs);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The report-host requests to path sent so far whose query has op1 (or s) = value. */
    public static List<Map<String, String>> sent(StandInServer server, String path, String value) throws Exception {
        List<Map<String, String>> out = new ArrayList<>();
        for (StandInServer.Request r : server.requests(RCV, path)) {
            Map<String, String> q = new HashMap<>();
            // String.valueOf turns a null query into "null", which parses to a single key and
            // matches nothing.
            for (String pair : String.valueOf(r.query).split("&")) {
                // A limit of 2 keeps any further "=" inside the value, and a pair with no "=" gets
                // an empty value.
                String[] kv = pair.split("=", 2);
                q.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
            if (value.equals(q.get("op1")) || value.equals(q.get("s"))) {
                out.add(q);
            }
        }
        return out;
    }

    private List<Map<String, String>> reports(String op1) throws Exception {
        return sent(server, "/trace", op1);
    }

    /**
     * Takes op1 and count pairs. It polls until each count is reached, then settles and asserts
     * exact counts, so a late extra report also fails.
     */
    private void waitForAll(String... op1AndCount) throws Exception {
        for (int i = 0; i < op1AndCount.length; i += 2) {
            final String op1 = op1AndCount[i];
            final int n = Integer.parseInt(op1AndCount[i + 1]);
            waitFor(() -> reports(op1).size() >= n);
        }
        settle();
        for (int i = 0; i < op1AndCount.length; i += 2) {
            assertEquals(op1AndCount[i], Integer.parseInt(op1AndCount[i + 1]), reports(op1AndCount[i]).size());
        }
    }

    @Test
    public void playsAnAdVideoThroughTheCacheWithAReportPerSecond() throws Exception {
        // Set to a value the player must overwrite, which the assertion below checks.
        CoreConstant.NETWORKTYPE = -5;
        MPlayerView player = show(ad("309"));
        ShadowVideoView video = shadowOf(player);
        // The video view is given the cache's local URL for the video, not the remote URL.
        assertEquals(MPlayerView.getVcacheRef().getCacheBaseUrl(VIDEO), video.getVideoPath());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState()); // shown: it starts itself
        assertNotEquals(-5, CoreConstant.NETWORKTYPE);

        // The info listener is read from the field and called directly, since the shadow doesn't
        // fire it. The first rendered frame is what sends the start-play report.
        MediaPlayer.OnInfoListener firstFrame = ReflectionHelpers.getField(player, "mOnInfoListener");
        firstFrame.onInfo(new MediaPlayer(), MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        shadowOf(Looper.getMainLooper()).idle();
        for (int s = 1; s <= 3; s++) {
            tick(s * 1000, player);
        }
        // After three seconds the ad's duration stops the video and fires the finish listener
        // once. The tick at 4000 after that adds no progress report.
        assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState()); // the duration ends it
        assertEquals(1, finished[0]);
        tick(4000, player);

        // Completion from the media player triggers the elapsed callback once.
        video.getOnCompletionListener().onCompletion(new MediaPlayer());
        assertEquals(1, elapsed[0]);
        waitForAll("REPORT_VIDEO_START", "1", "REPORT_VIDEO_START_PLAY", "1", "REPORT_VIDEO_PREPARE_TIME", "1",
                "REPORT_VIDEO_PROGRESS", "4", "REPORT_VIDEO_PAUSE", "1", "REPORT_VIDEO_COMPLETE", "1");
        List<String> seconds = new ArrayList<>();
        for (Map<String, String> progress : reports("REPORT_VIDEO_PROGRESS")) {
            assertEquals("video", progress.get("t"));
            assertEquals("3", progress.get("opt_duration"));
            seconds.add(progress.get("opt_position"));
        }
        // Reports arrive in no fixed order, so positions are sorted before comparing them with 0
        // through 3.
        Collections.sort(seconds);
        assertEquals(Arrays.asList("0", "1", "2", "3"), seconds);
        assertEquals("List", reports("REPORT_VIDEO_START_PLAY").get(0).get("opt_pageType"));
        assertEquals("1", reports("REPORT_VIDEO_COMPLETE").get(0).get("opt_type"));
        // Each scale URL is hit once, and the expose URL once.
        assertEquals(1, sent(server, "/vt", "0").size());
        assertEquals(1, sent(server, "/vt", "3").size());
        assertEquals(1, server.requests(RCV, "/vexpose").size());
    }

    @Test
    public void playsTheUrlDirectlyWhenTheCacheIsNotReadyOrWith321() throws Exception {
        // With feature 321 the view is given the remote URL directly, bypassing the cache.
        MPlayerView with321 = new MPlayerView(app, ad("321"));
        with321.setVideoPath(VIDEO);
        assertEquals(VIDEO, shadowOf(with321).getVideoPath());

        MPlayerView player = new MPlayerView(app, ad(""));
        // A terminated cache is not used, so the remote URL is set.
        MPlayerView.getVcacheRef().terminate();
        player.setVideoPath(VIDEO);
        assertEquals(VIDEO, shadowOf(player).getVideoPath());

        // Only constructing a new player brings the cache back up.
        new MPlayerView(app, ad("")); // the next player brings up a new cache
        assertEquals(1, MPlayerView.getVcacheRef().getCliCashStatus());
    }

    @Test
    public void aTickWhosePositionDidNotAdvanceIsOneStall() throws Exception {
        MPlayerView player = show(ad("309"));
        // The first tick finds the position still at 0 and counts a stall.
        player.StartsTicking();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, stalls[0]); // still at 0
        tick(1000, player);
        tick(1000, player);
        tick(1000, player);
        // Repeated ticks at one position count stalls, while a tick to a new position counts none.
        assertEquals(2, stalls[0]);
        tick(1500, player);
        tick(1500, player);
        assertEquals(3, stalls[0]);
    }

    @Test
    public void aSystemErrorReloadsTheSourceAndRestarts() throws Exception {
        MPlayerView player = new MPlayerView(app, ad(""));
        player.setVideoPath(VIDEO);
        ShadowVideoView video = shadowOf(player);
        String cached = video.getVideoPath();

        // A server-died error keeps the cached path and does not start playback.
        video.getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        assertEquals(cached, video.getVideoPath());
        assertNotEquals(ShadowVideoView.START, video.getCurrentVideoState());

        // An unknown error with the system extra switches to the remote URL and starts again. Both
        // errors are reported.
        video.getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_SYSTEM);
        assertEquals(VIDEO, video.getVideoPath());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        waitForAll("SYS_PLAYBACK_ERROR", "2", "REPORT_VIDEO_START", "1");
        // MEDIA_ERROR_UNKNOWN is 1 and MEDIA_ERROR_SYSTEM is Integer.MIN_VALUE, which give this
        // op2 text.
        assertEquals("what=1, extra=-2147483648", reports("SYS_PLAYBACK_ERROR").stream()
                .filter(q -> q.get("op2").startsWith("what=1,")).findFirst().get().get("op2"));
        assertEquals("lpload", reports("SYS_PLAYBACK_ERROR").get(0).get("t"));
    }

    @Test
    public void audioFocusOnlyFor316OrTheLandingPage() throws Exception {
        ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        MPlayerView plain = new MPlayerView(app, ad(""));
        // Without feature 316 or the landing-page stash, the focus type is NONE. start requests no
        // focus but still abandons it through the player's listener.
        assertEquals(AudioManager.AUDIOFOCUS_NONE, (int) ReflectionHelpers.getField(plain, "mAudioFocusType"));
        plain.start(1);
        assertNull(audio.getLastAudioFocusRequest());
        assertSame(ReflectionHelpers.getField(plain, "mAudioFocusChangeListener"), audio.getLastAbandonedAudioFocusListener());

        MPlayerView with316 = new MPlayerView(app, ad("316"));
        Object focus316 = ReflectionHelpers.getField(with316, "mAudioFocusChangeListener");
        with316.start(1);
        assertSame(focus316, audio.getLastAudioFocusRequest().listener);
        // With 316, start requests transient focus through the player's own listener, and pause
        // abandons it.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, audio.getLastAudioFocusRequest().durationHint);
        with316.pause();
        assertSame(focus316, audio.getLastAbandonedAudioFocusListener());

        AdsObject landing = ad("");
        // The in_land_page stash alone also enables focus, and stopPlayback abandons it.
        landing.putStash("in_land_page", true);
        MPlayerView inLandPage = new MPlayerView(app, landing);
        Object focusLand = ReflectionHelpers.getField(inLandPage, "mAudioFocusChangeListener");
        inLandPage.start(1);
        assertSame(focusLand, audio.getLastAudioFocusRequest().listener);
        inLandPage.stopPlayback();
        assertSame(focusLand, audio.getLastAbandonedAudioFocusListener());
    }
}
