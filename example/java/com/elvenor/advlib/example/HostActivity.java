/*
 * Stands up the SDK the way a host app would. onCreate initializes the SDK first, then parses the
 * sample ad into the shared ad field. It then builds a vertical column of a video deck, an incite
 * card and a button, all fed that same AdsObject. The button's click hands the ad and its
 * landing-page URL to ADBrowserHelper, so the views and the click both depend on the parse having
 * succeeded.
 */
package com.elvenor.advlib.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.elvenor.advlib.__remote__.__bootstrap__.LibInit;
import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.core.coreutils.helper.ADBrowserHelper;
import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.framework.PlayerDeck;
import com.elvenor.advlib.__remote__.ui.incite.video.HStyleStartLayout;

import org.json.JSONObject;

/**
 * A host app's part, and no more: it starts the SDK, shows an ad in a PlayerDeck and an incite
 * card, and opens the ad's landing page through ADBrowserHelper.
 */
public class HostActivity extends Activity {

    /** The ad, as an ad server would answer it. */
    static final String AD = "{adslot_id:'7946320',search_id:'example-1',feature_id:'332,323',native_material:{"
            + "type:1,interaction_type:1,title:'Example ad',desc:'An ad of the example host',duration:15,"
            + "h5_url:'https://land.adsdk.example/example.html',url:'https://video.adsdk.example/demo.mp4',"
            + "logo_url:'https://img.adsdk.example/app_logo.png',app_logo:'https://img.adsdk.example/app_logo.png',"
            + "video_logo:'https://img.adsdk.example/video_logo.png'}}";

    AdsObject ad = new AdsObject();
    /**
     * Kept as a field so RunExample can tap it with performClick.
     */
    Button open;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Comes first because it stores the application context that SDK helpers such as UniBundle
        // and ImgCache later read through ContextUtil.
        LibInit.init(this);
        try {
            // org.json's parser accepts AD's unquoted keys and single-quoted strings.
            ad.unMarshal(new JSONObject(AD));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        PlayerDeck deck = new PlayerDeck(this, false, ad);
        deck.setVideoPath(ad.native_material.url);
        // The deck is 200 dp high; at density 2.0, dp2px gives (int)(400 + 0.5) = 400 px.
        root.addView(deck, LinearLayout.LayoutParams.MATCH_PARENT, ICliUtils.PixelUtils.dp2px(this, 200));
        root.addView(new HStyleStartLayout(this, ad));
        open = new Button(this);
        open.setText("打开广告");
        open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ADBrowserHelper.Builder().jumpSurfing(HostActivity.this, ad, ad.getSearchID(), ad.native_material.h5_url).jump();
            }
        });
        root.addView(open);
        setContentView(root);
    }
}
