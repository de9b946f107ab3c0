/*
 * Builds an ad card: a clickable description block, then a download button with 16dp side margins
 * placed below it. interaction_type picks the block's shape. Value 2 gets icon, title, score line
 * and description, and any other value gets icon, title and description. Both builders give their
 * block the id in mDesLayoutId, which the button's BELOW rule relies on. For that reason the block
 * is always added before the button.
 */
package com.elvenor.advlib.__remote__.ui.incite.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.framework.ImageLoader;
import com.elvenor.advlib.__remote__.framework.Transformation;
import com.elvenor.advlib.__remote__.ui.elements.ExTextView;

public class HStyleStartLayout extends RelativeLayout {
    /**
     * Set only by addOtherDesContent, so it stays 0 on the interaction_type 2 path.
     */
    private int mOtherIconId;
    /**
     * This id goes to whichever description block is built and serves as the button's anchor.
     */
    private int mDesLayoutId = 50003;

    public HStyleStartLayout(Context context, AdsObject adsObject) {
        super(context);
        this.initView(context, adsObject);
    }

    private void initView(Context context, AdsObject adsObject) {
        // Clipping is off so children may draw past the root's bounds and padding.
        this.setClipChildren(false);
        this.setClipToPadding(false);
        RelativeLayout downLayout = InciteVideoViewHelper.getDownloadLayout(context, adsObject);
        int btnHeight = ICliUtils.PixelUtils.dp2px(context, 40.0F);
        LayoutParams downBtnParams = new LayoutParams(LayoutParams.MATCH_PARENT, btnHeight);
        downBtnParams.addRule(CENTER_HORIZONTAL);
        downBtnParams.leftMargin = ICliUtils.PixelUtils.dp2px(context, 16.0F);
        downBtnParams.rightMargin = ICliUtils.PixelUtils.dp2px(context, 16.0F);
        downBtnParams.topMargin = ICliUtils.PixelUtils.dp2px(context, 16.0F);
        // Both branches add the same BELOW rule, so only the block's content differs.
        if (adsObject.native_material.interaction_type == 2) {
            this.addDownloadDesContent(context, adsObject);
            downBtnParams.addRule(BELOW, this.mDesLayoutId);
        } else {
            this.addOtherDesContent(context, adsObject);
            downBtnParams.addRule(BELOW, this.mDesLayoutId);
        }

        this.addView(downLayout, downBtnParams);
        // Tagging the first child marks clicks from the card's button, so the helper's layout
        // needs at least one child.
        downLayout.getChildAt(0).setTag("CLICK_TYPE_VIDEO_BTN");
    }

    private void addDownloadDesContent(Context context, AdsObject adsObject) {
        // These ids are used only in rules among desLayout's children, so they must be unique
        // inside that block.
        int iconId = 20001;
        int titleId = 20002;
        int scoreLineId = 20003;
        RelativeLayout desLayout = new RelativeLayout(context);
        // The block is one click target, and its tag marks clicks from the description rather than
        // the button.
        desLayout.setOnClickListener(InciteVideoBtnClickListener.getListener(context, adsObject));
        desLayout.setTag("CLICK_TYPE_VIDEO_DES");
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // This id must match the anchor in initView's button rule, or the button loses its place
        // below the block.
        desLayout.setId(this.mDesLayoutId);
        this.addView(desLayout, params);
        ImageView icon = new ImageView(context);
        icon.setId(iconId);
        final int iconWidth = ICliUtils.PixelUtils.dp2px(context, 60.0F);
        params = new LayoutParams(iconWidth, iconWidth);
        params.rightMargin = ICliUtils.PixelUtils.dp2px(context, 12.0F);
        params.leftMargin = ICliUtils.PixelUtils.dp2px(context, 16.0F);
        // app_logo is preferred, and an empty one falls back to video_logo.
        String iconUrl = adsObject.native_material.app_logo;
        if (TextUtils.isEmpty(iconUrl)) {
            iconUrl = adsObject.native_material.video_logo;
        }

        ImageLoader.get().with(iconUrl, icon).transformation(new Transformation() {
            public Bitmap transform(Bitmap bitmap) {
                // The radius is 20% of the 60dp icon side, so a 120px icon gets 24px corners. A
                // null bitmap stays null.
                return bitmap == null ? null : ImageLoader.getRoundedCornerBitmap(bitmap, iconWidth * 0.2F);
            }
        }).start();
        // The icon has no position rules, so it sits at the block's top-left inside its margins.
        // The title, score line and description stack to its right.
        desLayout.addView(icon, params);
        ExTextView title = InciteVideoViewHelper.getTitle(context, titleId);
        title.setText(InciteVideoViewHelper.getTitle(adsObject));
        RelativeLayout.LayoutParams childParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        childParams.addRule(RIGHT_OF, iconId);
        desLayout.addView(title, childParams);
        LinearLayout scoreLine = InciteVideoViewHelper.getScoreLine(context, adsObject.native_material.app_score, adsObject.native_material.app_comment_num);
        scoreLine.setId(scoreLineId);
        childParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        childParams.addRule(RIGHT_OF, iconId);
        childParams.addRule(BELOW, titleId);
        // A 6dp gap separates the score line from the title, and the same gap is used before the
        // description.
        childParams.topMargin = ICliUtils.PixelUtils.dp2px(context, 6.0F);
        desLayout.addView(scoreLine, childParams);
        LinearLayout desLine = InciteVideoViewHelper.getDesLine(context, adsObject.native_material.desc);
        childParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        childParams.addRule(BELOW, scoreLineId);
        childParams.addRule(RIGHT_OF, iconId);
        childParams.topMargin = ICliUtils.PixelUtils.dp2px(context, 6.0F);
        // desLine is MATCH_PARENT but RIGHT_OF the icon, so it fills the width left of the row
        // after the icon.
        desLayout.addView(desLine, childParams);
    }

    private void addOtherDesContent(Context context, AdsObject adsObject) {
        // The icon id is stored in a field here; this is the only place it is assigned.
        this.mOtherIconId = 40001;
        int titleId = 40002;
        RelativeLayout desLayout = new RelativeLayout(context);
        desLayout.setOnClickListener(InciteVideoBtnClickListener.getListener(context, adsObject));
        desLayout.setTag("CLICK_TYPE_VIDEO_DES");
        desLayout.setId(this.mDesLayoutId);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        this.addView(desLayout, params);
        ImageView icon = new ImageView(context);
        // The white fill shows behind the icon while no image is set.
        icon.setBackgroundColor(Color.WHITE);
        icon.setId(this.mOtherIconId);
        final int iconWidth = ICliUtils.PixelUtils.dp2px(context, 60.0F);
        params = new LayoutParams(iconWidth, iconWidth);
        params.leftMargin = ICliUtils.PixelUtils.dp2px(context, 16.0F);
        params.rightMargin = ICliUtils.PixelUtils.dp2px(context, 12.0F);
        desLayout.addView(icon, params);
        // This path always loads video_logo, with no app_logo fallback.
        ImageLoader.get().with(adsObject.native_material.video_logo, icon).transformation(new Transformation() {
            public Bitmap transform(Bitmap bitmap) {
                return bitmap == null ? null : ImageLoader.getRoundedCornerBitmap(bitmap, iconWidth * 0.2F);
            }
        }).start();
        ExTextView title = InciteVideoViewHelper.getTitle(context, titleId);
        RelativeLayout.LayoutParams childParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        childParams.addRule(RIGHT_OF, this.mOtherIconId);
        // The title is top-aligned with the icon. With no score line, the description goes
        // straight under the title.
        childParams.addRule(ALIGN_TOP, this.mOtherIconId);
        desLayout.addView(title, childParams);
        title.setText(InciteVideoViewHelper.getTitle(adsObject));
        LinearLayout desLine = InciteVideoViewHelper.getDesLine(context, adsObject.native_material.desc);
        childParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        childParams.addRule(RIGHT_OF, this.mOtherIconId);
        childParams.addRule(BELOW, titleId);
        childParams.topMargin = ICliUtils.PixelUtils.dp2px(context, 6.0F);
        desLayout.addView(desLine, childParams);
    }
}
