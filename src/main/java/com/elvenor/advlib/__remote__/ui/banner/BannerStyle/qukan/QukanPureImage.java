package com.elvenor.advlib.__remote__.ui.banner.BannerStyle.qukan;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.framework.ImageLoader;
import com.elvenor.advlib.__remote__.ui.banner.json2view.view.utils.ValueUtils;
import com.elvenor.advlib.__remote__.ui.elements.ExImageView;

import java.util.Map;

/**
 * The pure-image banner: the ad's title, its picture (the middle view) and a bottom line with the
 * ad mark and the close view. actListener's "click" takes taps on the banner, "close" on the close
 * view.
 */
public class QukanPureImage {

    public static final int MIDDLE_VIEW_ID = 510001;

    public QukanPureImage(int channel_flag) {
    }

    /**
     * Draws into view, a ViewGroup; returns the style drawn.
     */
    public int drawStyle(int style, View view, AdsObject data, View closeView, Map<String, View.OnClickListener> actListener) {
        Context ctx = view.getContext();
        ViewGroup container = (ViewGroup) view;
        container.removeAllViews();
        LinearLayout banner = new LinearLayout(ctx);
        banner.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(ctx);
        title.setText(data.native_material.title);
        banner.addView(title);
        banner.addView(getMiddleView(data, ctx, MIDDLE_VIEW_ID, style));
        LinearLayout bottom = new LinearLayout(ctx);
        TextView mark = new TextView(ctx);
        mark.setText("广告");
        bottom.addView(mark, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (closeView != null) {
            if (closeView.getParent() != null) {
                ((ViewGroup) closeView.getParent()).removeView(closeView);
            }
            bottom.addView(closeView);
            closeView.setOnClickListener(actListener.get("close"));
        }
        banner.addView(bottom);
        banner.setOnClickListener(actListener.get("click"));
        container.addView(banner);
        return style;
    }

    /**
     * The ad's picture across the width, taking the given id.
     */
    protected View getMiddleView(AdsObject data, Context ctx, int id, int style) {
        ImageView image = new ExImageView(ctx);
        image.setId(id);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) ValueUtils.dp2px(ctx, QuKanStyleConfig.Size.PUREIMAGE_HEIGHT)));
        ImageLoader.get().load(data.native_material.logo_url, image);
        return image;
    }
}
