/*
 * Drives the incite video panel end to end under Robolectric. Each test builds an incite ad from
 * JSON and opens its panel dialog, either by tapping a PlayerDeck or through doInciteVideoClick.
 * It then fakes the player's first frame and its completion, and checks the panel's texts and the
 * /coin/add requests sent to the coin host. The shared server from SdkTestBase records requests by
 * host and path, so quiet settles and clears it before each test. The addCoin helper registers an
 * InciteMap callback under the search id before calling InciteVideoInflateManager.addCoin, and
 * reads the outcome back from that message.
 */
package com.elvenor.advlib.__remote__.ui.banner.json2view.inflate;

import static com.elvenor.advlib.__remote__.ui.banner.json2view.Json2ViewTest.find;
import static com.elvenor.advlib.__remote__.ui.banner.json2view.Json2ViewTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.elvenor.advlib.__remote__.SdkTestBase;
import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.framework.MPlayerView;
import com.elvenor.advlib.__remote__.framework.MPlayerViewTest;
import com.elvenor.advlib.__remote__.framework.PlayerDeck;
import com.elvenor.advlib.__remote__.ui.banner.json2view.view.view.overrideview.DownloadBar2;
import com.elvenor.advlib.__remote__.ui.banner.json2view.view.view.overrideview.InflateView;
import com.elvenor.advlib.ui.front.ADBrowser;
import com.elvenor.stubs.StandInServer;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class InciteVideoInflateManagerTest extends SdkTestBase {

    private static final String COIN = "coin.adsdk.example";
    private Activity activity;

    @Before
    public void quiet() throws Exception {
        // Settling before the clear matters: a report from the previous test that lands after
        // clearRequests would be counted by this test's request checks.
        settle(); // reports still on their way from the test before
        server.clearRequests();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** An incite ad (type 15) paying 10 coins; interaction 2 downloads the demo APK, 1 opens a page. */
    private static AdsObject ad(String searchId, int interaction, int rewardType) throws Exception {
        // The JSON uses unquoted keys and single quotes, which org.json's parser accepts. The
        // search id also forms app_package, so "j8-a" gives com.j8.j8-a, the package the install
        // broadcast names.
        AdsObject ad = new AdsObject();
        ad.unMarshal(new JSONObject("{search_id:'" + searchId + "',feature_id:'321',native_material:{type:15,coin:10,"
                + "duration:3,interaction_type:" + interaction + ",url:'http://video.adsdk.example/demo.mp4',h5_url:'"
                + (interaction == 2 ? "http://apk.adsdk.example/demo.apk" : "http://land.adsdk.example/index.html")
                + "',app_package:'com.j8." + searchId + "',app_name:'Demo'}}"));
        // Reward type 1 pays at the play end; reward type 2 pays on the detail click instead, as
        // the two panel tests show. The memberid stash value is what appears as memberid=m8 in the
        // coin query.
        ad.putStash("reward_type", rewardType);
        ad.putStash("memberid", "m8");
        return ad;
    }

    /** The panel of the dialog shown last. */
    private static InflateView panel() {
        // Idling first lets the dialog posted by the click be shown before getLatestDialog is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return find(dialog.getWindow().getDecorView(), InflateView.class);
    }

    /** The panel's deck shows its first frame, then its 5 s countdown runs out. */
    private static void playPastCountdown(InflateView panel) {
        MPlayerView player = find(panel.getRootView(), MPlayerView.class);
        // The info listener is read by reflection and fed MEDIA_INFO_VIDEO_RENDERING_START, which
        // starts the panel's 5 s countdown.
        MediaPlayer.OnInfoListener firstFrame = ReflectionHelpers.getField(player, "mOnInfoListener");
        firstFrame.onInfo(new MediaPlayer(), MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("视频播放中5s", texts(panel));
        // Six seconds runs past the fifth tick, so by the time this returns the panel has swapped
        // its countdown for its action buttons.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)); // each tick posts the next
    }

    private static void playEnd(InflateView panel) {
        MPlayerView player = find(panel.getRootView(), MPlayerView.class);
        // The shadow's completion listener stands for the video playing to its end.
        shadowOf(player).getOnCompletionListener().onCompletion(new MediaPlayer());
    }

    private static void click(View root, String text) {
        // The match must be exact, so "立即下载" hits only that button, while texts(panel) joins all
        // texts. The search is depth-first and keeps going through siblings after a match.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            root.performClick();
            return;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            click(((ViewGroup) root).getChildAt(i), text);
        }
    }

    private List<StandInServer.Request> coinRequests(String searchId) {
        List<StandInServer.Request> out = server.requests(COIN, "/coin/add");
        // Filtering by search_id keeps requests from other ads and earlier tests out of the
        // counts.
        out.removeIf(r -> !r.query.contains("search_id=" + searchId));
        return out;
    }

    @Test
    public void aDownloadAdsPanelPaysAtThePlayEndAndOnItsInstall() throws Exception {
        AdsObject ad = ad("j8-a", 2, 1);
        PlayerDeck listDeck = new PlayerDeck(activity, false, ad);
        activity.setContentView(listDeck);
        shadowOf(Looper.getMainLooper()).idle();
        // The tap on a deck in the page opens a new panel dialog; contrast the tap on the panel's
        // own deck at the end of the second test.
        listDeck.performClick();
        InflateView panel = panel();
        assertEquals("看完视频可领金币", texts(panel));

        playPastCountdown(panel);
        assertEquals("立即下载查看详情", texts(panel));
        click(panel, "立即下载");
        shadowOf(Looper.getMainLooper()).idle();
        // A download bar appears once the download starts, and the APK request must reach the APK
        // host.
        assertNotNull(find(panel, DownloadBar2.class));
        answered("apk.adsdk.example", "/demo.apk");

        playEnd(panel);
        // Paying is asynchronous, so the panel text is polled until the coin outcome shows.
        waitFor(() -> texts(panel).equals("金币已到账打开应用"));
        assertTrue(coinRequests("j8-a").get(0).query.contains("memberid=m8"));

        // the installed package asks again: a repeat, so the failure page
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.j8.j8-a")));
        waitFor(() -> texts(panel).equals("领取失败打开应用"));
        // The install asked again, so two coin requests exist for this search id.
        assertEquals(2, coinRequests("j8-a").size());

        // the panel opened again shows the outcome at once
        ShadowDialog.getLatestDialog().dismiss();
        // Dismissing and tapping the deck again reopens a panel that shows the stored outcome
        // without replaying the video.
        listDeck.performClick();
        assertEquals("领取失败打开应用", texts(panel()));
    }

    @Test
    public void aPageAdsPanelPaysForTheDetailClick() throws Exception {
        AdsObject ad = ad("j8-b", 1, 2);
        ad.doInciteVideoClick(activity);
        panel();
        ShadowDialog.getLatestDialog().dismiss(); // opened again before any outcome
        ad.doInciteVideoClick(activity);
        InflateView panel = panel();
        assertEquals("观看视频，查看详情可领金币", texts(panel));

        playPastCountdown(panel);
        assertEquals("查看详情", texts(panel));
        click(panel, "查看详情");
        assertEquals(ADBrowser.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        waitFor(() -> texts(panel).equals("金币已到账"));

        playEnd(panel); // reward type 2: the play end pays nothing
        shadowOf(Looper.getMainLooper()).idle();
        // The sleep gives any play-end coin request time to arrive, so a count of 1 proves the
        // play end sent none.
        Thread.sleep(300);
        assertEquals(1, coinRequests("j8-b").size());

        // a tap on the panel's own video opens the ad, not another panel
        find(panel.getRootView(), PlayerDeck.class).performClick();
        assertEquals(ADBrowser.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // No new dialog was opened: the latest dialog is still the one holding this panel.
        assertSame(ShadowDialog.getLatestDialog().getWindow().getDecorView(), panel.getRootView());
    }

    /** Adds the ad's coins for the member, with a fresh InciteMap callback, and waits for its outcome. */
    private Integer addCoin(String member, String searchId) throws Exception {
        // The callback must be registered before addCoin runs, or the outcome has nowhere to go.
        // getSuccess stays null until then, is 1 on success, and is 0 on repeat, limit or failure.
        AdsObject ad = ad(searchId, 2, 1);
        ad.putStash("memberid", member);
        InciteMap.AddCoinMessage message = new InciteMap.AddCoinMessage();
        InciteMap.addCallback(searchId, message);
        InciteVideoInflateManager.addCoin(ad);
        waitFor(() -> message.getSuccess() != null);
        return message.getSuccess();
    }

    private Map<String, String> report(String op1) throws Exception {
        // Waits until exactly one /trace report with this op1 has arrived, then returns its
        // parameters.
        waitFor(() -> MPlayerViewTest.sent(server, "/trace", op1).size() == 1);
        return MPlayerViewTest.sent(server, "/trace", op1).get(0);
    }

    @Test
    public void eachAddCoinOutcomeIsToastedReportedAndHandedToTheCallback() throws Exception {
        // The default /coin/add handler is taken from the server's handlers map and wrapped.
        // Member "limit" gets HTTP 200 with code 5, member "down" gets HTTP 500, and all others go
        // to the default handler. The finally block restores it for later tests.
        Map<String, StandInServer.Handler> handlers = ReflectionHelpers.getField(server, "handlers");
        StandInServer.Handler coins = handlers.get(COIN + " /coin/add");
        server.handle(COIN, "/coin/add", r -> r.query.contains("memberid=limit") ? StandInServer.Response.json(200, "{\"code\":5}")
                : r.query.contains("memberid=down") ? StandInServer.Response.json(500, "{}") : coins.serve(r));
        try {
            assertEquals(1, (int) addCoin("m8", "j8-c"));
            assertEquals("+60金币", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
            Map<String, String> success = report("ADD_COIN_SUCCESS");
            assertEquals("incite_video", success.get("t"));
            assertEquals("1", success.get("opt_play_type"));
            assertEquals("j8-c", success.get("opt_searchid"));
            String query = coinRequests("j8-c").get(0).query;
            // The query must carry coin 10 from the material, resource_type 7, module_id 3, and
            // the search id's hashCode as resource_id.
            assertTrue(query, query.contains("coin=10") && query.contains("resource_type=7") && query.contains("module_id=3")
                    && query.contains("resource_id=" + "j8-c".hashCode()));

            // The same member and search id a second time is judged a repeat by the default
            // handler.
            assertEquals(0, (int) addCoin("m8", "j8-c"));
            assertEquals("不能重复领取金币", ShadowToast.getTextOfLatestToast());
            report("ADD_COIN_REPEAT");

            assertEquals(0, (int) addCoin("limit", "j8-d"));
            assertEquals("今日次数用尽，请明天再来吧", ShadowToast.getTextOfLatestToast());
            assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
            report("ADD_COIN_LIMIT");

            assertEquals(0, (int) addCoin("down", "j8-e"));
            assertEquals("加金币失败", ShadowToast.getTextOfLatestToast());
            assertEquals("j8-e", report("ADD_COIN_FAIL").get("opt_searchid"));
        } finally {
            server.handle(COIN, "/coin/add", coins);
        }
    }
}
