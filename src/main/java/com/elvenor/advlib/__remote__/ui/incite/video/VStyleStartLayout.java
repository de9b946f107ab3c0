/*
 * Builds the bottom-anchored panel of an ad video screen. The panel holds a description block (an
 * icon, a title, an optional score line and a description line) with a full-width button placed
 * below it, over a vertical gradient background. The constructor runs initView first, which picks
 * one of two description builders by the ad's interaction_type. Both builders give the block the
 * id in mDesLayoutId, so the button can be placed BELOW it. Click tags and the description line
 * come from overridable methods, so subclasses can change them, and those overrides run while this
 * constructor is still executing.
 */
package com.elvenor.advlib.__remote__.ui.incite.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.framework.ImageLoader;
import com.elvenor.advlib.__remote__.framework.Transformation;
import com.elvenor.advlib.__remote__.ui.banner.json2view.view.helper.util.Gradient;
import com.elvenor.advlib.__remote__.ui.elements.ExTextView;

public class VStyleStartLayout extends RelativeLayout {
    /**
     * Assigned by whichever description builder runs, so it is non-null once the constructor
     * returns; subclasses restyle it afterwards.
     */
    protected ExTextView title;
    /**
     * Id given to the description block; the button's BELOW rule refers to it, so both builders
     * must set it on the block.
     */
    private int mDesLayoutId = 50003;
    /**
     * Set to the icon id only when addOtherDesContent runs; in the score-line branch it stays 0.
     */
    private int mOtherIconId;

    public VStyleStartLayout(Context context, AdsObject adsObject) {
        super(context);
        initView(context, adsObject);

        // Full width and pinned to the bottom; ALIGN_PARENT_BOTTOM is a RelativeLayout rule, so it
        // only takes effect inside a RelativeLayout parent.
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(ALIGN_PARENT_BOTTOM);
        setLayoutParams(layoutParams);
        // The background fades from fully transparent at the top to mostly opaque black at the
        // bottom.
        GradientDrawable gradient = Gradient.builder(context).colors("#00000000-#D9000000").gradientType("LINEAR_GRADIENT").orientation("TOP_BOTTOM").gradientRadius("0").buildGradientDrawable();
        setBackgroundDrawable(gradient);
        // Equal 20dp padding at the top and bottom; horizontal spacing comes from the children's
        // own margins instead.
        int paddingBottom = ICliUtils.PixelUtils.dp2px(context, 20);
        setPadding(0, paddingBottom, 0, paddingBottom);
    }

    private void initView(Context context, AdsObject adsObject) {
        // Turning off both kinds of clipping lets children draw into the padding and past this
        // view's bounds.
        setClipChildren(false);
        setClipToPadding(false);
        RelativeLayout downLayout = InciteVideoViewHelper.getDownloadLayout(context, adsObject);
        int btnHeight = ICliUtils.PixelUtils.dp2px(context, 40);
        // The button is 40dp tall and fills the width minus 16dp on each side, with a 16dp gap
        // above it.
        LayoutParams downBtnParams = new LayoutParams(LayoutParams.MATCH_PARENT, btnHeight);
        downBtnParams.addRule(CENTER_HORIZONTAL);
        downBtnParams.leftMargin = ICliUtils.PixelUtils.dp2px(context, 16);
        downBtnParams.rightMargin = ICliUtils.PixelUtils.dp2px(context, 16);
        downBtnParams.topMargin = ICliUtils.PixelUtils.dp2px(context, 16);

        // An interaction_type of 2 selects the layout with a score line; any other value,
        // including 0, takes the simpler layout. Either way the block gets mDesLayoutId, so the
        // button's BELOW rule is the same.
        if (adsObject.native_material.interaction_type == 2) {
            addDownloadDesContent(context, adsObject);
            downBtnParams.addRule(BELOW, mDesLayoutId);
        } else {
            addOtherDesContent(context, adsObject);
            downBtnParams.addRule(BELOW, mDesLayoutId);
        }
        addView(downLayout, downBtnParams);
        // Only the first child of the download layout gets tagged. Because this call runs inside
        // the base constructor, a subclass override executes before any subclass field
        // initializers, so overrides must not depend on them.
        reportDownBtnClick(downLayout.getChildAt(0));
    }

    /**
     * Marks the button view with the video-button tag string; subclasses override this to use
     * their own tag.
     */
    public void reportDownBtnClick(View downBtn) {
        downBtn.setTag("CLICK_TYPE_VIDEO_BTN");
    }

    /**
     * Marks the description block with the video-description tag string; subclasses override this
     * as well.
     */
    public void reportDesClick(View des) {
        des.setTag("CLICK_TYPE_VIDEO_DES");
    }

    /**
     * Score-line variant: the icon sits on the left, with the title, score line and description
     * line stacked to its right. The numeric ids exist only so that RelativeLayout rules between
     * siblings inside the block can refer to each other.
     */
    private void addDownloadDesContent(Context context, AdsObject adsObject) {
        int iconId = 20001;
        int titleId = 20002;
        int scoreLineId = 20003;

        RelativeLayout desLayout = new RelativeLayout(context);
        // The whole block is clickable through a listener from InciteVideoBtnClickListener, and it
        // carries the description tag.
        desLayout.setOnClickListener(InciteVideoBtnClickListener.getListener(context, adsObject));
        reportDesClick(desLayout);
        LayoutParams desParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        desLayout.setId(mDesLayoutId);
        addView(desLayout, desParams);

        ImageView icon = new ImageView(context);
        icon.setId(iconId);
        // The icon is a 60dp square with 16dp on its left and 12dp between it and the text.
        int iconWidth = ICliUtils.PixelUtils.dp2px(context, 60);
        LayoutParams iconParams = new LayoutParams(iconWidth, iconWidth);
        iconParams.rightMargin = ICliUtils.PixelUtils.dp2px(context, 12);
        iconParams.leftMargin = ICliUtils.PixelUtils.dp2px(context, 16);
        String iconUrl = adsObject.native_material.app_logo;
        // TextUtils.isEmpty is true for both null and "", so either case falls back to video_logo.
        if (TextUtils.isEmpty(iconUrl)) {
            iconUrl = adsObject.native_material.video_logo;
        }
        ImageLoader.get().with(iconUrl, icon).transformation(new Transformation() {
            @Override
            public Bitmap transform(Bitmap bitmap) {
                // The corner radius is a fifth of the icon's pixel width: if 60dp comes to 120px,
                // the corners round by 24px. A null bitmap passes through as null.
                return null == bitmap ? null : ImageLoader.getRoundedCornerBitmap(bitmap, iconWidth * 0.2f);
            }
        }).start();
        desLayout.addView(icon, iconParams);

        title = InciteVideoViewHelper.getTitle(context, titleId);
        title.setText(InciteVideoViewHelper.getTitle(adsObject));
        LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The title sits to the right of the icon with no vertical rule, so it lines up with the
        // block's top.
        titleParams.addRule(RIGHT_OF, iconId);
        desLayout.addView(title, titleParams);

        LinearLayout scoreLine = InciteVideoViewHelper.getScoreLine(context, adsObject.native_material.app_score, adsObject.native_material.app_comment_num);
        scoreLine.setId(scoreLineId);
        LayoutParams scoreLineParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        scoreLineParams.addRule(RIGHT_OF, iconId);
        // The score line goes under the title, still right of the icon, 6dp below it.
        scoreLineParams.addRule(BELOW, titleId);
        scoreLineParams.topMargin = ICliUtils.PixelUtils.dp2px(context, 6);
        desLayout.addView(scoreLine, scoreLineParams);

        LinearLayout desLine = getVerticalDesLine(context, adsObject);
        LayoutParams desLineParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The description line spans the remaining width, under the score line.
        desLineParams.addRule(BELOW, scoreLineId);
        desLineParams.addRule(RIGHT_OF, iconId);
        desLineParams.topMargin = ICliUtils.PixelUtils.dp2px(context, 6);
        desLayout.addView(desLine, desLineParams);
    }

    /**
     * Variant used when interaction_type is not 2: an icon, a title and a description line, with
     * no score line, and the icon always loads video_logo.
     */
    private void addOtherDesContent(Context context, AdsObject adsObject) {
        mOtherIconId = 40001;
        int titleId = 40002;

        RelativeLayout desLayout = new RelativeLayout(context);
        desLayout.setOnClickListener(InciteVideoBtnClickListener.getListener(context, adsObject));
        desLayout.setId(mDesLayoutId);
        reportDesClick(desLayout);
        LayoutParams desParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(desLayout, desParams);

        ImageView icon = new ImageView(context);
        // The white background shows wherever the loaded image does not cover the icon's area,
        // including before it loads.
        icon.setBackgroundColor(Color.WHITE);
        icon.setId(mOtherIconId);
        int iconWidth = ICliUtils.PixelUtils.dp2px(context, 60);
        LayoutParams iconParams = new LayoutParams(iconWidth, iconWidth);
        iconParams.leftMargin = ICliUtils.PixelUtils.dp2px(context, 16);
        iconParams.rightMargin = ICliUtils.PixelUtils.dp2px(context, 12);
        desLayout.addView(icon, iconParams);
        ImageLoader.get().with(adsObject.native_material.video_logo, icon).transformation(new Transformation() {
            @Override
            public Bitmap transform(Bitmap bitmap) {
                return null == bitmap ? null : ImageLoader.getRoundedCornerBitmap(bitmap, iconWidth * 0.2f);
            }
        }).start();

        title = InciteVideoViewHelper.getTitle(context, titleId);
        LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RIGHT_OF, mOtherIconId);
        // ALIGN_TOP ties the title's top edge to the icon's top.
        titleParams.addRule(ALIGN_TOP, mOtherIconId);
        desLayout.addView(title, titleParams);
        title.setText(InciteVideoViewHelper.getTitle(adsObject));

        LinearLayout desLine = getVerticalDesLine(context, adsObject);
        LayoutParams desLineParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        desLineParams.addRule(RIGHT_OF, mOtherIconId);
        desLineParams.addRule(BELOW, titleId);
        desLineParams.topMargin = ICliUtils.PixelUtils.dp2px(context, 6);
        desLayout.addView(desLine, desLineParams);
    }

    /**
     * Hook for the description line, built from the ad's desc. Both builders call it, and
     * VStyleStartLayout2 swaps in a gray style.
     */
    protected LinearLayout getVerticalDesLine(Context context, AdsObject adsObject) {
        return InciteVideoViewHelper.getVerticalDesLine(context, adsObject.native_material.desc);
    }
}
