/*
 * Draws a type 15 ad with QuKanInciteVideo and checks the result. The call must return style id
 * 510127 and fill the container with a middle frame holding the ad's logo and a PlayIcon2 labelled
 * with the duration. It also checks that the click and close listeners come from the map.
 */
package com.elvenor.advlib.__remote__.ui.banner.BannerStyle.qukan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.elvenor.advlib.__remote__.SdkTestBase;
import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.ui.elements.playicon.PlayIcon2;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class QuKanInciteVideoTest extends SdkTestBase {

    @Test
    public void drawsStyle510127WithTheLogoAndAPlayIconShowingTheDuration() throws Exception {
        AdsObject ad = new AdsObject();
        // The JSON uses unquoted keys and single-quoted strings, which org.json's lenient parser
        // accepts.
        ad.unMarshal(new JSONObject("{native_material:{type:15,title:'Play now',duration:75,"
                + "logo_url:'https://img.adsdk.example/app_logo.png'}}"));
        FrameLayout container = new FrameLayout(app);
        View close = new View(app);
        Map<String, View.OnClickListener> listeners = new HashMap<String, View.OnClickListener>();
        // clicks[0] counts calls to the click listener and clicks[1] calls to the close listener;
        // an array lets the lambdas change them.
        final int[] clicks = new int[2];
        listeners.put("click", v -> clicks[0]++);
        listeners.put("close", v -> clicks[1]++);

        assertEquals(510127, new QuKanInciteVideo(1).drawStyle(3, container, ad, close, listeners));
        FrameLayout middle = container.findViewById(QukanPureImage.MIDDLE_VIEW_ID);
        ImageView logo = (ImageView) middle.getChildAt(0);
        PlayIcon2 icon = (PlayIcon2) middle.getChildAt(1);
        // mLabel is a private field of PlayIcon2's superclass, so it is read by reflection; a
        // duration of 75 s shows as 01:15, 1 minute and 15 seconds.
        Field label = icon.getClass().getSuperclass().getDeclaredField("mLabel");
        label.setAccessible(true);
        assertEquals("01:15", label.get(icon));
        // The logo loads asynchronously from logo_url, so the test waits until a BitmapDrawable
        // has been set.
        waitFor(() -> logo.getDrawable() instanceof BitmapDrawable);
        assertNotNull(((BitmapDrawable) logo.getDrawable()).getBitmap());

        ((View) middle.getParent()).performClick();
        close.performClick();
        assertTrue(clicks[0] == 1 && clicks[1] == 1);
        // The close view ends up two levels below a child of the container.
        assertSame(container, ((View) close.getParent().getParent()).getParent());
    }
}
