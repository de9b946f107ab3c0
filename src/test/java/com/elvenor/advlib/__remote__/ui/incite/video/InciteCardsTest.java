/*
 * Builds each incite card into a fresh FrameLayout and checks what it shows. Icons are checked by
 * a pixel's colour once loaded, texts by view id, and click handling by tag strings. A tap must
 * produce its op1 report on the trace host and a hit on the clk URL. Page ads must then start
 * ADBrowser or a deeplink, and download ads must fetch the APK and post a download notification.
 * The floating card is also checked for its delayed appearance and the start offsets of its slide
 * animations.
 */
package com.elvenor.advlib.__remote__.ui.incite.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvenor.advlib.__remote__.SdkTestBase;
import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.framework.DownloadMan;
import com.elvenor.advlib.__remote__.framework.ImageLoader;
import com.elvenor.advlib.ui.front.ADBrowser;
import com.elvenor.stubs.StandInServer;

import java.net.URLDecoder;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The incite cards built from an ad in an Activity: their icons from the stand-in image CDN, and
 * taps that report and open the ad.
 */
public class InciteCardsTest extends SdkTestBase {

    private static final String PAGE = "https://land.adsdk.example/index.html";
    private static final String APK = "http://apk.adsdk.example/demo.apk";
    private static final String CLK = "https://land.adsdk.example/clk";
    private static final int BLUE = Color.rgb(46, 137, 255);   // stubs' app_logo.png
    private static final int ORANGE = Color.rgb(255, 140, 0);  // stubs' video_logo.png

    private Activity activity;
    private FrameLayout root;

    @Before
    public void host() throws Exception {
        freshDownloads();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
    }

    private static AdsObject ad(int interactionType) {
        AdsObject ad = new AdsObject();
        // The ad is filled field by field instead of from JSON. h5_url follows the interaction
        // type: 2 gives the APK URL, anything else the page URL.
        ad.adslotId = "7268884";
        ad.searchId = "sid-7";
        ad.native_material = new AdsObject.NativeMaterial();
        ad.native_material.type = 15;
        ad.native_material.interaction_type = interactionType;
        ad.native_material.title = "Spring sale";
        ad.native_material.app_name = "Demo";
        ad.native_material.desc = "Play and earn";
        ad.native_material.app_score = 3.6f;
        ad.native_material.app_comment_num = 1234;
        ad.native_material.app_logo = ImageLoader.HOST_IMG_CDN + "app_logo.png";
        ad.native_material.video_logo = ImageLoader.HOST_IMG_CDN + "video_logo.png";
        ad.native_material.h5_url = interactionType == 2 ? APK : PAGE;
        // The single clk URL is the one answered checks after each tap.
        ad.native_material.clk = Collections.singletonList(CLK);
        return ad;
    }

    private <T extends View> T show(T card) {
        // Removing the old card first keeps findViewById from finding a previous card's views; the
        // idle runs layout and posted work.
        root.removeAllViews();
        root.addView(card);
        shadowOf(Looper.getMainLooper()).idle();
        return card;
    }

    /** The centre colour of the icon once loaded. */
    private int icon(View card, int id) throws Exception {
        ImageView icon = card.findViewById(id);
        // Icons load asynchronously, so the drawable is polled before its pixel is read.
        waitFor(() -> icon.getDrawable() != null);
        return ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(8, 8);
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    private static View button(ViewGroup card, int index) {
        // Buttons sit as the first child of the card's child at the given index.
        return ((ViewGroup) card.getChildAt(index)).getChildAt(0);
    }

    /** The incite report with this op1, once sent. */
    private Map<String, String> report(String op1) throws Exception {
        Map<String, String> found = new HashMap<>();
        // Each trace request's query is decoded into key/value pairs, and the scan stops at the
        // first whose op1 matches. found is cleared between requests so keys of non-matching
        // requests never mix in.
        waitFor(() -> {
            for (StandInServer.Request r : server.requests("rcv.adhost.example", "/trace")) {
                for (String kv : r.query.split("&")) {
                    String[] p = kv.split("=", 2);
                    found.put(URLDecoder.decode(p[0], "UTF-8"), URLDecoder.decode(p[1], "UTF-8"));
                }
                if (op1.equals(found.get("op1"))) {
                    return true;
                }
                found.clear();
            }
            return false;
        });
        assertEquals("incite_video", found.get("t"));
        assertEquals("sid-7", found.get("opt_searchid"));
        return found;
    }

    /** How far down (of a 100 px card) the slide starts. */
    private static float startY(Animation slide) {
        assertEquals(500, slide.getDuration());
        // The animation is initialised for a 10×100 view in a 10×100 parent and sampled at time 0.
        // The returned Y translation is the start offset: 100 means one full height below, 0 means
        // its own place.
        slide.initialize(10, 100, 10, 100);
        Transformation t = new Transformation();
        slide.reset();
        slide.setStartTime(0);
        slide.getTransformation(0, t);
        float[] m = new float[9];
        t.getMatrix().getValues(m);
        return m[Matrix.MTRANS_Y];
    }

    private Intent started() throws Exception {
        // Peeking does not consume the intent, so the get after the wait still returns it.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void pageAdCardsShowTheAdAndATapOpensItsDeeplinkElseItsPage() throws Exception {
        AdsObject ad = ad(1);
        HStyleStartLayout start = show(new HStyleStartLayout(activity, ad));
        assertEquals(ORANGE, icon(start, 40001));
        assertEquals("Spring sale", text(start, 40002));
        assertEquals("Play and earn", text(start, InciteVideoViewHelper.desId));
        View des = start.findViewById(50003);
        View btn = button(start, 1);
        assertEquals("CLICK_TYPE_VIDEO_DES", des.getTag());
        assertEquals("查看详情", ((TextView) btn).getText().toString());
        // The button must be laid out, and its container must start at or below the description's
        // bottom.
        assertTrue(btn.getHeight() > 0 && ((View) btn.getParent()).getTop() >= des.getBottom());
        btn.performClick();
        report("CLICK_TYPE_VIDEO_BTN");
        answered("land.adsdk.example", "/clk");
        Intent page = started();
        assertEquals(ADBrowser.class.getName(), page.getComponent().getClassName());
        // With no deeplink, the tap starts ADBrowser with the page URL as the intent's action.
        assertEquals(PAGE, page.getAction());

        // Clearing makes the next answered check see only the end card's clk hit.
        server.clearRequests();
        // Once deeplink_url is set, the end card's description tap starts the deeplink instead of
        // the page.
        ad.native_material.deeplink_url = "demoapp://item/7";
        HStyleEndLayout end = show(new HStyleEndLayout(activity, ad));
        assertEquals(ORANGE, icon(end, 30001));
        // View 30003 is hidden for a page ad; for a download ad it is visible.
        assertEquals(View.GONE, end.findViewById(30003).getVisibility());
        assertEquals(Gravity.CENTER, ((TextView) end.findViewById(InciteVideoViewHelper.desId)).getGravity());
        waitFor(() -> ((ImageView) end.replayLayout.getChildAt(0)).getDrawable() != null);
        end.findViewById(30006).performClick();
        report("CLICK_TYPE_END_DES");
        answered("land.adsdk.example", "/clk");
        assertEquals("demoapp://item/7", started().getDataString());
    }

    @Test
    public void downloadAdCardsShowTheAppAndATapDownloadsIt() throws Exception {
        AdsObject ad = ad(2);
        VStyleStartLayout panel = show(new VStyleStartLayout(activity, ad));
        assertEquals(BLUE, icon(panel, 20001));
        assertEquals("Demo", text(panel, 20002));
        ViewGroup score = panel.findViewById(20003);
        // An app_score of 3.6 shows as four filled stars out of five.
        assertEquals("★★★★☆", ((TextView) score.getChildAt(0)).getText().toString());
        assertEquals("1234人评论", ((TextView) score.getChildAt(1)).getText().toString());
        GradientDrawable shade = (GradientDrawable) panel.getBackground();
        // The background shades from transparent at the top to dark at the bottom.
        assertArrayEquals(new int[]{0x00000000, 0xD9000000}, shade.getColors());
        assertEquals(GradientDrawable.Orientation.TOP_BOTTOM, shade.getOrientation());
        assertEquals("CLICK_TYPE_VIDEO_BTN", button(panel, 1).getTag());

        ad.native_material.app_logo = "";
        // With app_logo empty, this card's icon 20001 falls back to the video_logo colour.
        assertEquals(ORANGE, icon(show(new HStyleStartLayout(activity, ad)), 20001));

        ad.native_material.app_logo = ImageLoader.HOST_IMG_CDN + "app_logo.png";
        HStyleEndLayout end = show(new HStyleEndLayout(activity, ad));
        assertEquals(BLUE, icon(end, 30001));
        assertEquals(View.VISIBLE, end.findViewById(30003).getVisibility());
        View btn = ((ViewGroup) end.findViewById(30005)).getChildAt(0);
        assertEquals("立即下载", ((TextView) btn).getText().toString());
        // One tap must give the click report, the notification report, a completed-download
        // notification and exactly one APK request.
        btn.performClick();
        report("CLICK_TYPE_END_BTN");
        assertEquals("incite_video", report(DownloadMan.REPORT_DOWNLOAD_SHOW_NOTIFICATION).get("t"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty() && "下载完成，点击安装".equals(
                String.valueOf(shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT))));
        assertEquals(1, server.requests("apk.adsdk.example", "/demo.apk").size());
    }

    @Test
    public void theFloatingCardSlidesInAndOutAndReportsItsClose() throws Exception {
        VStyleStartLayout2 card = show(new VStyleStartLayout2(activity, ad(1)));
        // The floating card starts invisible; open shows it after 100 ms, so it is still invisible
        // at 99 ms and visible 1 ms later.
        assertEquals(View.INVISIBLE, card.getVisibility());
        assertEquals("CLICK_TYPE_FLOAT_BTN", button(card, 1).getTag());
        assertEquals("CLICK_TYPE_FLOAT_DES", card.findViewById(50003).getTag());
        assertEquals(Color.parseColor("#999999"), ((TextView) card.findViewById(InciteVideoViewHelper.desId)).getCurrentTextColor());

        card.open();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(99));
        assertEquals(View.INVISIBLE, card.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals(100f, startY(shadowOf(card).getAnimations().get(0)), 0.01f); // from one height below

        View close = card.getChildAt(card.getChildCount() - 1);
        waitFor(() -> ((ImageView) close).getDrawable() != null);
        close.performClick();
        // The close tap reports FLOAT_CLOSE_CLICK; after another 100 ms the card is invisible
        // again, and its second animation slides from its own place downward.
        report("FLOAT_CLOSE_CLICK");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.INVISIBLE, card.getVisibility());
        assertEquals(0f, startY(shadowOf(card).getAnimations().get(1)), 0.01f); // from its place down
    }
}
