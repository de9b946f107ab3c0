/*
 * Builds an ad end card from adsObject.native_material, all inside the constructor. The card has a
 * clickable description block with a rounded icon, title, score line and centered description.
 * Below it come a full-width download button, then a replay row. The description block sends
 * clicks to InciteVideoBtnClickListener. The block and the button's first child carry
 * CLICK_TYPE_END tags that tell them apart. replayLayout is public, and no listener is set on it
 * here.
 */
package com.elvenor.advlib.__remote__.ui.incite.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.framework.ImageLoader;
import com.elvenor.advlib.__remote__.framework.Transformation;
import com.elvenor.advlib.__remote__.ui.elements.ExTextView;

public class HStyleEndLayout extends RelativeLayout {
    public LinearLayout replayLayout;

    public HStyleEndLayout(Context context, AdsObject adsObject) {
        super(context);
        this.initView(context, adsObject);
    }

    private void initView(Context context, AdsObject adsObject) {
        // Fixed ids let the BELOW rules that follow point at sibling views, so each one must be
        // unique among its siblings.
        int iconId = 30001;
        int titleId = 30002;
        int scoreLineId = 30003;
        int desLineId = 30004;
        int btnId = 30005;
        int desLayoutId = 30006;
        // Clipping is off so children may draw past the root's bounds and padding.
        this.setClipChildren(false);
        this.setClipToPadding(false);
        // The alpha byte d9 makes this a mostly opaque black.
        this.setBackgroundColor(Color.parseColor("#d9000000"));
        ImageView icon = new ImageView(context);
        icon.setId(iconId);
        final int iconWidth = ICliUtils.PixelUtils.dp2px(context, 50.0F);
        RelativeLayout desLayout = new RelativeLayout(context);
        // The whole description block is one click target, and its tag marks clicks from the
        // end-card description.
        desLayout.setOnClickListener(InciteVideoBtnClickListener.getListener(context, adsObject));
        desLayout.setTag("CLICK_TYPE_END_DES");
        desLayout.setId(desLayoutId);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        this.addView(desLayout, params);
        params = new LayoutParams(iconWidth, iconWidth);
        params.addRule(CENTER_HORIZONTAL);
        desLayout.addView(icon, params);
        String iconUrl = adsObject.native_material.video_logo;
        // The icon is video_logo by default. It switches to app_logo only when interaction_type is
        // 2 and app_logo is non-empty.
        if (adsObject.native_material.interaction_type == 2 && !TextUtils.isEmpty(adsObject.native_material.app_logo)) {
            iconUrl = adsObject.native_material.app_logo;
        }

        ImageLoader.get().with(iconUrl, icon).transformation(new Transformation() {
            public Bitmap transform(Bitmap bitmap) {
                // The corner radius is 20% of the icon side, so a 100px icon gets 20px corners. A
                // null bitmap passes through as null.
                return bitmap == null ? null : ImageLoader.getRoundedCornerBitmap(bitmap, iconWidth * 0.2F);
            }
        }).start();
        ExTextView title = InciteVideoViewHelper.getTitle(context, titleId);
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(BELOW, iconId);
        params.addRule(CENTER_HORIZONTAL);
        params.topMargin = ICliUtils.PixelUtils.dp2px(context, 16.0F);
        desLayout.addView(title, params);
        title.setText(InciteVideoViewHelper.getTitle(adsObject));
        LinearLayout scoreLine = InciteVideoViewHelper.getScoreLine(context, adsObject.native_material.app_score, adsObject.native_material.app_comment_num);
        scoreLine.setId(scoreLineId);
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(BELOW, titleId);
        params.addRule(CENTER_HORIZONTAL);
        params.topMargin = ICliUtils.PixelUtils.dp2px(context, 16.0F);
        desLayout.addView(scoreLine, params);
        // The score line is always added but is set GONE unless interaction_type is 2. desLine
        // stays anchored to scoreLineId either way.
        if (adsObject.native_material.interaction_type != 2) {
            scoreLine.setVisibility(GONE);
        }

        LinearLayout desLine = InciteVideoViewHelper.getDesLine(context, adsObject.native_material.desc);
        ((TextView)desLine.findViewById(InciteVideoViewHelper.desId)).setGravity(Gravity.CENTER);
        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.addRule(BELOW, scoreLineId);
        params.addRule(CENTER_HORIZONTAL);
        desLine.setId(desLineId);
        params.topMargin = ICliUtils.PixelUtils.dp2px(context, 16.0F);
        desLayout.addView(desLine, params);
        RelativeLayout downLayout = InciteVideoViewHelper.getDownloadLayout(context, adsObject);
        final int btnHeight = ICliUtils.PixelUtils.dp2px(context, 40.0F);
        LayoutParams downBtnParams = new LayoutParams(LayoutParams.MATCH_PARENT, btnHeight);
        downBtnParams.addRule(CENTER_HORIZONTAL);
        downBtnParams.topMargin = ICliUtils.PixelUtils.dp2px(context, 32.0F);
        // The button spans the full width and sits 32dp below the whole description block, not
        // below desLine.
        downBtnParams.addRule(BELOW, desLayoutId);
        downLayout.setId(btnId);
        this.addView(downLayout, downBtnParams);
        // Only the download layout's first child is tagged, so the helper's layout must already
        // hold at least one child.
        downLayout.getChildAt(0).setTag("CLICK_TYPE_END_BTN");
        // The replay row is a 24dp CDN icon plus a 16sp label, centered 32dp below the button. No
        // click listener is attached here.
        this.replayLayout = new LinearLayout(context);
        this.replayLayout.setGravity(Gravity.CENTER_VERTICAL);
        this.replayLayout.setOrientation(LinearLayout.HORIZONTAL);
        ImageView replayIcon = new ImageView(context);
        ImageLoader.get().load(ImageLoader.HOST_IMG_CDN + "incite_video_replay.png", replayIcon);
        LinearLayout.LayoutParams reIconParams = new LinearLayout.LayoutParams(ICliUtils.PixelUtils.dp2px(context, 24.0F), ICliUtils.PixelUtils.dp2px(context, 24.0F));
        this.replayLayout.addView(replayIcon, reIconParams);
        ExTextView reDes = new ExTextView(context);
        reDes.setText("点击重播");
        reDes.setTextColor(Color.parseColor("#C8CCCB"));
        reDes.setTextSize(16.0F);
        LinearLayout.LayoutParams reDesParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        reDesParams.leftMargin = ICliUtils.PixelUtils.dp2px(context, 4.0F);
        this.replayLayout.addView(reDes, reDesParams);
        RelativeLayout.LayoutParams replayParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        replayParams.addRule(CENTER_HORIZONTAL);
        replayParams.addRule(BELOW, btnId);
        replayParams.topMargin = ICliUtils.PixelUtils.dp2px(context, 32.0F);
        this.addView(this.replayLayout, replayParams);
    }
}
