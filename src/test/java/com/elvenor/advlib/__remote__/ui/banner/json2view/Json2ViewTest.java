/*
 * Tests of Paser, which turns a JSON template into an Android view tree for an ad. It builds known
 * view types, registers ids for getViewById, binds named click listeners and sends report events.
 * Unknown types, clicks and managers are reported as IllegalArgumentException traces instead of
 * thrown. Helpers build a 3 s video ad and search view trees by text or type. The later tests
 * cover InflateView, filled by a named manager only once attached, and PlayerDeck2, whose template
 * attributes set ratio, preview, progress, end view and autoplay.
 */
package com.elvenor.advlib.__remote__.ui.banner.json2view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvenor.advlib.__remote__.SdkTestBase;
import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.framework.MPlayerView;
import com.elvenor.advlib.__remote__.framework.MPlayerViewTest;
import com.elvenor.advlib.__remote__.ui.banner.json2view.view.view.overrideview.InflateView;
import com.elvenor.advlib.__remote__.ui.banner.json2view.view.view.overrideview.PlayerDeck2;
import com.elvenor.advlib.__remote__.ui.elements.InciteProgress;
import com.elvenor.advlib.__remote__.ui.elements.InciteVideoEndView;
import com.elvenor.advlib.__remote__.ui.elements.VideoEndView;
import com.elvenor.advlib.__remote__.ui.elements.playicon.PlayIcon;
import com.elvenor.advlib.__remote__.ui.elements.playicon.PlayIcon2;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

public class Json2ViewTest extends SdkTestBase {

    /**
     * Every ad built here carries this URL, and PlayerDeck2's player is expected to load exactly
     * it.
     */
    static final String VIDEO = "http://video.adsdk.example/demo.mp4";

    private Activity activity;

    @Before
    public void quiet() throws Exception {
        settle(); // reports still on their way from the test before
        server.clearRequests();
        // A fresh activity for each test, so no content view is carried over from the test before.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** An ad of the slot with the features, a 3 s video and interaction type 1. */
    static AdsObject ad(String slot, String features) throws Exception {
        AdsObject ad = new AdsObject();
        // slot and features are spliced into the JSON without escaping, so neither may contain a
        // quote.
        ad.unMarshal(new JSONObject("{adslot_id:'" + slot + "',search_id:'j2v',feature_id:'" + features
                + "',native_material:{type:3,interaction_type:1,duration:3,url:'" + VIDEO + "'}}"));
        return ad;
    }

    /** The texts of the TextViews under view, in order. */
    public static String texts(View view) {
        // A TextView gives its text and ends the walk there; any other view gives its children's
        // texts concatenated depth first with no separator, and a leaf that is not a TextView
        // gives "".
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    /** The first view of the type under view (view itself included), depth first. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // The instanceof check in the loop condition also guards the cast; a leaf that does not
        // match ends with null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private List<Map<String, String>> reports(String op1) throws Exception {
        return MPlayerViewTest.sent(server, "/trace", op1);
    }

    /** The messages of the IllegalArgumentExceptions reported so far. */
    private String reported() throws Exception {
        StringBuilder out = new StringBuilder();
        // Exception traces carry the class name as op1 and the message as op2; the ';' after each
        // message lets contains checks match a whole message.
        for (Map<String, String> r : reports("java.lang.IllegalArgumentException")) {
            out.append(r.get("op2")).append(';');
        }
        return out.toString();
    }

    private void network(int type) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void aTemplateBuildsViewsFindsIdsBindsClicksAndSkipsWhatItDoesNotKnow() throws Exception {
        final int[] taps = {0};
        Map<String, View.OnClickListener> clicks = new HashMap<>();
        clicks.put("go", v -> taps[0]++);
        // The template covers one case each: a known view with a click and reports, an unknown
        // Marquee with children, a click name not in the map, and a DownloadBar2 sized in dp.
        Paser paser = new Paser(activity, ad("1", ""), clicks);
        LinearLayout root = (LinearLayout) paser.json2view("{type:'LinearLayout',orientation:'vertical',children:["
                + "{type:'TextView',id:'title',text:'Hello',click:'go',report:'EV_A,EV_B'},"
                + "{type:'Marquee',id:'gone',children:[{type:'TextView',id:'inner'}]},"
                + "{type:'TextView',id:'dead',text:'x',click:'nowhere'},{type:'DownloadBar2',width:'100',height:'wrap'}]}");
        assertEquals(LinearLayout.VERTICAL, root.getOrientation());
        // Marquee is skipped along with its children, so three children remain and neither gone
        // nor inner is registered.
        assertEquals(3, root.getChildCount());
        TextView title = (TextView) paser.getViewById("title");
        assertSame(root.getChildAt(0), title);
        assertEquals("Hello", title.getText().toString());
        assertNull(paser.getViewById("gone"));
        assertNull(paser.getViewById("inner"));
        assertSame(root.getChildAt(2), paser.getDownloadBar());
        // width 100 is taken as dp and converted with the density, adding 0.5 before truncating:
        // at density 1.5 that is 150 px.
        assertEquals((int) (100 * app.getResources().getDisplayMetrics().density + 0.5f),
                paser.getDownloadBar().getLayoutParams().width);

        title.performClick();
        assertEquals(1, taps[0]);
        // report names events separated by commas; one click sends EV_A and EV_B once each, with t
        // set to video.
        waitFor(() -> reports("EV_A").size() == 1 && reports("EV_B").size() == 1);
        assertEquals("video", reports("EV_A").get(0).get("t"));
        // An unknown click name leaves the view without a listener and is reported rather than
        // thrown.
        assertFalse(paser.getViewById("dead").hasOnClickListeners());
        waitFor(() -> reported().contains("unknown view type Marquee;") && reported().contains("unknown click nowhere;"));

        // An unknown root type still yields a view, only not a ViewGroup.
        View unknownRoot = new Paser(activity, ad("1", ""), clicks).json2view("{type:'Marquee'}");
        assertFalse(unknownRoot instanceof ViewGroup);
        // A null ad together with an array template throws IllegalArgumentException instead of
        // being reported.
        assertThrows(IllegalArgumentException.class, () -> new Paser(activity, null, clicks).json2view("[]"));
    }

    @Test
    public void anInflateViewIsFilledByItsManagerOnceAttached() throws Exception {
        AdsObject ad = ad("1", "");
        ad.searchId = "j2v-inflate";
        View root = new Paser(activity, ad, new HashMap<>()).json2view("{type:'LinearLayout',id:'rootview',children:["
                + "{type:'InflateView',inflateManager:'InciteVideoInflateManager'},{type:'InflateView',inflateManager:'Nobody'},"
                + "{type:'InflateView'}]}");
        ViewGroup group = (ViewGroup) root;
        // Idling before attaching shows that the manager does not run at build time: the first
        // InflateView stays empty until the root becomes content.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((InflateView) group.getChildAt(0)).getChildCount());

        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("观看视频，查看详情可领金币", texts(group.getChildAt(0)));
        // An unknown manager name and a missing one both leave the view empty; only the unknown
        // name is reported.
        assertEquals(0, ((InflateView) group.getChildAt(1)).getChildCount());
        assertEquals(0, ((InflateView) group.getChildAt(2)).getChildCount());
        waitFor(() -> reported().contains("unknown inflate manager Nobody;"));
        assertFalse(reported().contains("manager null"));
    }

    @Test
    public void aPlayerDeck2IsSetUpAsItsTemplateSaysAndItsEndViewReplays() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE); // only the template starts it
        Paser paser = new Paser(activity, ad("7268884", "10007,321"), new HashMap<>());
        View root = paser.json2view("{type:'LinearLayout',id:'rootview',children:[{type:'PlayerDeck2',id:'deck',"
                + "ratio:'16:9',previewStyle:'0',showProgress:'true',endviewStyle:'incitevideoendview1',autoPlay:'true'}]}");
        PlayerDeck2 deck = (PlayerDeck2) paser.getViewById("deck");
        // The root is wrapped in a host frame because the endview template is added to the root's
        // parent, as the child count of 2 below shows.
        FrameLayout host = new FrameLayout(activity);
        host.addView(root);
        activity.setContentView(host);
        shadowOf(Looper.getMainLooper()).idle();

        MPlayerView player = find(deck, MPlayerView.class);
        assertNotNull(find(deck, PlayIcon.class));
        assertNotNull(find(deck, InciteProgress.class));
        InciteVideoEndView endView = find(deck, InciteVideoEndView.class);
        assertEquals(View.INVISIBLE, endView.getVisibility());
        assertEquals(VIDEO, shadowOf(player).getVideoPath());
        assertEquals(ShadowVideoView.START, shadowOf(player).getCurrentVideoState());
        assertTrue(deck.getWidth() > 0);
        // ratio 16:9 derives the height from the width with integer division: a 1600 px wide deck
        // is 900 px high.
        assertEquals(deck.getWidth() * 9 / 16, deck.getHeight());
        MediaPlayer media = new MediaPlayer();
        shadowOf(player).getOnPreparedListener().onPrepared(media);
        // The deck from this template starts muted, giving volume 0 on the prepared MediaPlayer.
        assertEquals(0f, shadowOf(media).getLeftVolume(), 0);

        // the 3 s video plays to its end: the "endview" template covers the root
        MediaPlayer.OnInfoListener firstFrame = ReflectionHelpers.getField(player, "mOnInfoListener");
        firstFrame.onInfo(media, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        // Seeking to 3000 ms, the whole duration, and idling a second lets the deck see the end,
        // stop playback, add the endview template beside the root and hide the root.
        player.seekTo(3000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(ShadowVideoView.STOP, shadowOf(player).getCurrentVideoState());
        assertEquals(2, host.getChildCount());
        assertEquals(View.INVISIBLE, root.getVisibility());
        TextView replay = find(host.getChildAt(1), TextView.class);
        assertEquals("重播", replay.getText().toString());

        // Replay removes the template, shows the root and the deck again, restarts playback and
        // reports REPORT_VIDEO_CLICK_REPLAY once.
        replay.performClick();
        assertEquals(1, host.getChildCount());
        assertEquals(View.VISIBLE, root.getVisibility());
        assertEquals(View.VISIBLE, deck.getVisibility());
        assertEquals(ShadowVideoView.START, shadowOf(player).getCurrentVideoState());
        waitFor(() -> reports("REPORT_VIDEO_CLICK_REPLAY").size() == 1);
        // A later completion through the listener shows the deck's own InciteVideoEndView.
        shadowOf(player).getOnCompletionListener().onCompletion(media);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, endView.getVisibility());

        // no autoPlay: the network decides; a bad preview style is reported and the icon stays
        Paser plain = new Paser(activity, ad("1", "321"), new HashMap<>());
        // previewStyle x is not a number, so a NumberFormatException is reported and the PlayIcon2
        // preview kept; without endviewStyle the end view is not an InciteVideoEndView.
        PlayerDeck2 gated = (PlayerDeck2) plain.json2view("{type:'PlayerDeck2',previewStyle:'x'}");
        activity.setContentView(gated);
        shadowOf(Looper.getMainLooper()).idle();
        // The network is still mobile from the start of the test and autoPlay is absent, so the
        // player stays stopped.
        assertFalse(find(gated, MPlayerView.class).isPlaying());
        assertNotNull(find(gated, PlayIcon2.class));
        assertFalse(find(gated, VideoEndView.class) instanceof InciteVideoEndView);
        waitFor(() -> reports("java.lang.NumberFormatException").size() == 1);
    }
}
