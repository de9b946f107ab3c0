/*
 * Builds the end card in code over a translucent dark background: a centred box with the ad's
 * title and two orange buttons. Each button first reports its event through report(), then acts;
 * show() makes the card visible and reports the show event. report() and replay() are protected,
 * so a subclass such as InciteVideoEndView can send events its own way and replay on a deck it was
 * given, instead of the deck found by walking up the parents.
 */
package com.elvenor.advlib.__remote__.ui.elements;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.framework.MPlayerView;
import com.elvenor.advlib.__remote__.framework.PlayerDeck;

import java.util.HashMap;
import java.util.Map;

/**
 * The card over a finished video ad: its title, a replay button and a button that opens the ad.
 * Taps elsewhere fall through to the deck below.
 */
public class VideoEndView extends FrameLayout {

    protected final AdsObject mAdsObject;
    private final String mPageType;

    public VideoEndView(Context context, AdsObject ad, String pageType) {
        super(context);
        mAdsObject = ad;
        mPageType = pageType;
        setBackgroundColor(0x99000000);

        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView title = new TextView(context);
        title.setTextColor(Color.WHITE);
        title.setTextSize(16);
        // An absent ad or native_material leaves the title empty instead of throwing.
        title.setText(ad == null || ad.native_material == null ? "" : ad.native_material.title);
        box.addView(title);

        LinearLayout buttons = new LinearLayout(context);
        buttons.addView(button("重播", new OnClickListener() {
            @Override
            public void onClick(View v) {
                report(MPlayerView.REPORT_VIDEO_ENDVIEW_REPLAY_CLICK);
                replay();
            }
        }));
        buttons.addView(button("查看详情", new OnClickListener() {
            @Override
            public void onClick(View v) {
                report(MPlayerView.REPORT_VIDEO_ENDVIEW_ACTION_CLICK);
                openAd();
            }
        }));
        box.addView(buttons);
        addView(box, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    private TextView button(String text, OnClickListener listener) {
        // One dp in pixels, multiplied by hand below: at a density of 2, 16 * dp is 32 px.
        int dp = ICliUtils.PixelUtils.dp2px(getContext(), 1);
        TextView button = new TextView(getContext());
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setPadding(16 * dp, 6 * dp, 16 * dp, 6 * dp);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(0xFFFF8A00);
        shape.setCornerRadius(16 * dp);
        button.setBackground(shape);
        button.setOnClickListener(listener);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.setMargins(8 * dp, 12 * dp, 8 * dp, 0);
        button.setLayoutParams(lp);
        return button;
    }

    public void show() {
        setVisibility(VISIBLE);
        report(MPlayerView.REPORT_VIDEO_ENDVIEW_SHOW);
    }

    protected void report(String event) {
        Map<String, String> data = new HashMap<>();
        // Every event sends the same two keys: op1 holds the event name and opt_pageType holds the
        // page type given to the constructor.
        data.put("op1", event);
        data.put("opt_pageType", mPageType);
        MPlayerView.reportEvent(getContext(), mAdsObject, data);
    }

    /** Plays the video of the deck this card lies in again. */
    protected void replay() {
        // Walks up from the direct parent and replays only the nearest enclosing PlayerDeck; with
        // no deck among the ancestors, the tap does nothing beyond its report.
        for (ViewParent parent = getParent(); parent != null; parent = parent.getParent()) {
            if (parent instanceof PlayerDeck) {
                ((PlayerDeck) parent).replay();
                return;
            }
        }
    }

    /** As a tap on the deck: the click tracking, then the incentive flow, deep link or page. */
    private void openAd() {
        // The click is reported before the action. A type of 15 takes the incentive path;
        // otherwise a deep link is tried, and only when handleDeeplink returns false is the ad's
        // h5_url opened.
        mAdsObject.onClickedReport();
        if (mAdsObject.native_material.type == 15) {
            mAdsObject.doInciteVideoClick(getContext());
        } else if (!mAdsObject.handleDeeplink(getContext())) {
            mAdsObject.doJumpSurfing(getContext(), null, mAdsObject.native_material.h5_url);
        }
    }
}
