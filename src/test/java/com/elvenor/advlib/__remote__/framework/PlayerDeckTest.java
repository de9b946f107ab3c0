/*
 * Robolectric tests of PlayerDeck, the video ad view. Each test builds a deck in a fresh activity
 * through show, then drives it with clicks, touches, player callbacks or a host player supplied
 * through ComponentsAdapter. It then checks view visibility, playback state and the trace reports
 * that reached the mock server. Reports arrive asynchronously, so quiet settles and clears the
 * server before each test, and waitForReports polls until the expected count is in. noHostPlayer
 * resets the two process-wide settings a test can change, the ComponentsAdapter instance and
 * enableAppControlVideo, so the next test starts from the deck's own player.
 */
package com.elvenor.advlib.__remote__.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvenor.advlib.__remote__.SdkTestBase;
import com.elvenor.advlib.__remote__.core.config.GlobalConfig;
import com.elvenor.advlib.__remote__.core.coreutils.CoreConstant;
import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.ui.elements.VideoEndView;
import com.elvenor.advlib.__remote__.ui.elements.playicon.PlayIcon2;
import com.elvenor.advlib.trdparty.components.ComponentsAdapter;
import com.elvenor.advlib.trdparty.components.TrdPlayerView;
import com.elvenor.advlib.ui.front.ADBrowser;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

public class PlayerDeckTest extends SdkTestBase {

    @Before
    public void quiet() throws Exception {
        settle(); // reports still on their way from the test before
        // Clearing only after settling keeps an earlier test's late requests out of this test's
        // report counts.
        server.clearRequests();
        // Wi-Fi is the baseline because auto start depends on the network; tests that need mobile
        // switch to it themselves.
        network(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void noHostPlayer() {
        // A leftover adapter would go on handing decks a HostPlayer, as the 324 test shows it does
        // while one is set.
        ComponentsAdapter.setInstance(null);
        GlobalConfig.getInstance().enableAppControlVideo = "";
    }

    /**
     * Replaces the shadow connectivity manager's active network with a connected one of the given
     * ConnectivityManager type, which the decks consult for auto start.
     */
    private void network(int type) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Builds the deck in a fully set up activity and idles the main looper, so posted layout and
     * auto start work has run before the caller looks; ad may be null.
     */
    private static PlayerDeck show(AdsObject ad) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PlayerDeck deck = new PlayerDeck(activity, false, ad);
        deck.setVideoPath(MPlayerViewTest.VIDEO);
        activity.setContentView(deck);
        shadowOf(Looper.getMainLooper()).idle();
        return deck;
    }

    /**
     * Searches one level only, returning the first direct child that is an instance of type, or
     * null when none is.
     */
    private static <T extends View> T child(ViewGroup parent, Class<T> type) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (type.isInstance(parent.getChildAt(i))) {
                return type.cast(parent.getChildAt(i));
            }
        }
        return null;
    }

    /**
     * Reads the shadow state of the deck's own MPlayerView, so it only applies to decks that did
     * not get a host player.
     */
    private static boolean started(PlayerDeck deck) {
        return shadowOf(child(deck, MPlayerView.class)).getCurrentVideoState() == ShadowVideoView.START;
    }

    /**
     * Trace requests received by the mock server whose op1 matches, each as a map of parameters,
     * gathered by MPlayerViewTest.sent.
     */
    private List<Map<String, String>> reports(String op1) throws Exception {
        return MPlayerViewTest.sent(server, "/trace", op1);
    }

    /**
     * Waits for at least n reports, settles so that any late duplicates can still land, then
     * demands exactly n; an extra report therefore fails instead of passing unseen.
     */
    private void waitForReports(String op1, int n) throws Exception {
        waitFor(() -> reports(op1).size() >= n);
        settle();
        assertEquals(op1, n, reports(op1).size());
    }

    @Test
    public void theIconPlaysTheEndViewReplaysAndMuteSetsTheVolume() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE); // no auto start
        PlayerDeck deck = show(MPlayerViewTest.ad("323"));
        MPlayerView player = child(deck, MPlayerView.class);
        ImageView preview = child(deck, ImageView.class);
        VideoEndView endView = child(deck, VideoEndView.class);
        assertFalse(started(deck));
        assertEquals(View.VISIBLE, preview.getVisibility());

        child(deck, PlayIcon2.class).performClick();
        assertTrue(started(deck));
        assertEquals(View.GONE, preview.getVisibility());

        // Completion is fired straight through the shadow's listener, and idling lets the deck's
        // posted end view work run.
        shadowOf(player).getOnCompletionListener().onCompletion(new MediaPlayer());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, endView.getVisibility());
        assertEquals(View.VISIBLE, preview.getVisibility());
        waitForReports("REPORT_VIDEO_ENDVIEW_SHOW", 1);
        waitForReports("BANNER_PLAYBACK_FINISH", 1);

        // The replay text sits at endView, first child, second child, first child; a change to
        // VideoEndView's layout breaks this path.
        TextView replay = (TextView) ((ViewGroup) ((ViewGroup) endView.getChildAt(0)).getChildAt(1)).getChildAt(0);
        assertEquals("重播", replay.getText().toString());
        replay.performClick();
        assertTrue(started(deck));
        assertEquals(View.INVISIBLE, endView.getVisibility());
        // Two starts are expected, the icon tap giving the first and the replay the second.
        waitForReports("REPORT_VIDEO_START", 2);
        assertEquals("List", reports("REPORT_VIDEO_ENDVIEW_REPLAY_CLICK").get(0).get("opt_pageType"));

        // The volume is applied to the MediaPlayer handed over in onPrepared, and later setMute
        // calls change that same player: 0 while muted, 1 when not.
        deck.setMute(true);
        MediaPlayer media = new MediaPlayer();
        shadowOf(player).getOnPreparedListener().onPrepared(media);
        assertEquals(0f, shadowOf(media).getLeftVolume(), 0);
        deck.setMute(false);
        assertEquals(1f, shadowOf(media).getLeftVolume(), 0);
    }

    @Test
    public void autoStartFollowsTheNetworkAndTheAdsSettings() throws Exception {
        // On Wi-Fi a plain ad starts by itself; on mobile it waits unless the ad carries feature
        // 309.
        assertTrue(started(show(MPlayerViewTest.ad(""))));
        network(ConnectivityManager.TYPE_MOBILE);
        assertFalse(started(show(MPlayerViewTest.ad(""))));
        assertTrue(started(show(MPlayerViewTest.ad("309"))));

        network(ConnectivityManager.TYPE_WIFI);
        // With feature 325 the deck waits even on Wi-Fi, until a touch down reaches its
        // onTouchEvent.
        PlayerDeck userStarts = show(MPlayerViewTest.ad("325"));
        assertFalse(started(userStarts));
        userStarts.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(started(userStarts));

        // The device id gets a fixed value for the app-control check; with that control on, only
        // an explicit play call starts the deck, even on Wi-Fi.
        CoreConstant.DEVANDROIDID = "device-1";
        GlobalConfig.getInstance().enableAppControlVideo = "-1,1000"; // every device: the app starts it
        PlayerDeck appStarts = show(MPlayerViewTest.ad(""));
        assertFalse(started(appStarts));
        appStarts.play();
        assertTrue(started(appStarts));
    }

    @Test
    public void aTapReportsTheClickAndOpensThePageOrTheDeeplink() throws Exception {
        // Without a deeplink, a tap opens ADBrowser, hits each clk tracking URL on the mock server
        // and reports the blank click and the play time once each.
        AdsObject ad = MPlayerViewTest.ad("");
        ad.native_material.clk = Arrays.asList("http://rcv.adhost.example/clk");
        ad.native_material.h5_url = "http://land.adsdk.example/page.html";
        show(ad).performClick();
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(ADBrowser.class.getName(), page.getComponent().getClassName());
        answered("rcv.adhost.example", "/clk");
        waitForReports("REPORT_VIDEO_BLANK_CLICK", 1);
        waitForReports("REPORT_VIDEO_PLAY_TIME", 1);

        // With deeplink_url set, the same tap sends an ACTION_VIEW intent for that URI instead of
        // opening the browser.
        ad.native_material.deeplink_url = "demoapp://item/7";
        show(ad).performClick();
        Intent deeplink = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, deeplink.getAction());
        assertEquals("demoapp://item/7", deeplink.getDataString());

        // For an ad with feature 503, performClick returns false, meaning no click listener ran.
        assertFalse(show(MPlayerViewTest.ad("503")).performClick());
    }

    /** The host's player as the test plays it: it records calls and sends events as told. */
    static class HostPlayer extends TrdPlayerView {
        /**
         * Commands, paths, starts and stops are recorded in call order, so the test can check the
         * exact sequence the deck drives.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * playing and position are what the deck reads back through isPlaying and
         * getCurrentPosition; the test sets position to simulate progress.
         */
        boolean playing;
        long position;

        HostPlayer(Context context) {
            super(context);
        }

        /**
         * Commands such as QkmSetVerion and QKM_MUTE arrive here by name, and each one gets null
         * back.
         */
        public Object evaluateCommand(String command, Object... args) {
            calls.add(command);
            return null;
        }

        public void setVideoPath(String path) {
            calls.add("path " + path);
        }

        public void startPlayback() {
            playing = true;
            calls.add("start");
        }

        public void stopPlayback() {
            playing = false;
            calls.add("stop");
        }

        /**
         * pause clears playing without recording anything, so calls only ever holds commands,
         * paths, starts and stops.
         */
        public void pause() {
            playing = false;
        }

        public void resume() {
        }

        public void recycle() {
        }

        public boolean isPlaying() {
            return playing;
        }

        public long getCurrentPosition() {
            return position;
        }

        public void seekTo(long ms) {
            position = ms;
        }

        public void setVolume(int volume) {
        }

        public void toggleProgressController(boolean show) {
        }
    }

    @Test
    public void aHostPlayerRegisteredFor324DrivesTheDeckElseTheDeckHasItsOwn() throws Exception {
        final List<HostPlayer> made = new ArrayList<>();
        // Only the name AdVideoView yields a HostPlayer; any other name records and returns null.
        // made keeps the results in request order, and made.get(0) is taken as the video player.
        ComponentsAdapter.setInstance(new ComponentsAdapter() {
            public Object newComponentsInstance(String name, Context context) {
                HostPlayer player = "AdVideoView".equals(name) ? new HostPlayer(context) : null;
                made.add(player);
                return player;
            }
        });
        AdsObject ad = MPlayerViewTest.ad("324");
        PlayerDeck deck = show(ad);
        HostPlayer player = made.get(0);
        // With an adapter set and feature 324, the host player is the deck's first child and
        // receives the version command, the video path and start, in that order.
        assertTrue(deck.isThirdPlayerView());
        assertSame(player, deck.getChildAt(0));
        assertEquals(Arrays.asList("QkmSetVerion", "path " + MPlayerViewTest.VIDEO, "start"), player.calls.subList(0, 3));
        ImageView preview = child(deck, ImageView.class);

        // A position of 1000 ms gives a play time of 1 once rendering starts and the deck's
        // position runnable has run on the looper.
        player.position = 1000;
        player.getClient().onStartsPlayback(player, null);
        player.getClient().onMediaRenderingStart(player, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, preview.getVisibility());
        assertEquals(1, ad.getPlayTime()); // the position runnable ran
        waitForReports("REPORT_VIDEO_PROGRESS", 1);

        // With the duration overridden to 3000 ms, stepping at 3000 of 3000 is the end: the deck
        // stops the host player, shows the end view and reports finish and complete once each.
        deck.setOverrideDuration(3000);
        player.getClient().onPlaybackStepping(player, 3000, 3000, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(player.playing);
        assertEquals(View.VISIBLE, child(deck, VideoEndView.class).getVisibility());
        waitForReports("BANNER_PLAYBACK_FINISH", 1);
        waitForReports("REPORT_VIDEO_COMPLETE", 1);

        // On a host player, muting is sent as the QKM_MUTE command.
        deck.setMute(true);
        assertTrue(player.calls.contains("QKM_MUTE"));

        // Without an adapter the same feature 324 falls back to the deck's own MPlayerView;
        // building from app, with no activity, is enough for this check.
        ComponentsAdapter.setInstance(null);
        PlayerDeck own = new PlayerDeck(app, false, MPlayerViewTest.ad("324"));
        assertFalse(own.isThirdPlayerView());
        assertNotNull(child(own, MPlayerView.class));
    }

    @Test
    public void aDeckFromALayoutHasNoAdYetItPlaysWhenShownAndLeavesQuietly() throws Exception {
        PlayerDeck deck = show(null); // as a layout builds it: no ad
        assertTrue(started(deck)); // auto play
        // A touch, the first frame, a seek to the end, hiding, a zero-size layout and detaching
        // are each pushed through a deck without an ad; the last assertion requires that none of
        // them traced an nsdkexception.
        deck.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        MPlayerView player = child(deck, MPlayerView.class);
        // The first-frame callback is read by reflection from the private mOnInfoListener field
        // and fired with MEDIA_INFO_VIDEO_RENDERING_START.
        MediaPlayer.OnInfoListener firstFrame = ReflectionHelpers.getField(player, "mOnInfoListener");
        firstFrame.onInfo(new MediaPlayer(), MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        player.setOverrideDuration(1000);
        player.seekTo(1000);
        // Two seconds of looper time let the deck's timed work run against the 1000 ms duration
        // and the seek to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        player.setVisibility(View.INVISIBLE);
        player.layout(0, 0, 0, 0); // off screen
        ((ViewGroup) deck.getParent()).removeView(deck);
        settle();
        // Only traces sent to the rcv.adhost.example host are searched.
        assertTrue(server.requests("rcv.adhost.example", "/trace").stream().noneMatch(r -> r.query.contains("nsdkexception")));
    }
}
