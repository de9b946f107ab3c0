/*
 * Builds an incentive-video banner that reuses the pure-image banner layout but fills its middle
 * area with an image and a play icon centered on top of it.
 */
package com.elvenor.advlib.__remote__.ui.banner.BannerStyle.qukan;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.framework.ImageLoader;
import com.elvenor.advlib.__remote__.ui.banner.json2view.view.utils.ValueUtils;
import com.elvenor.advlib.__remote__.ui.elements.ExImageView;
import com.elvenor.advlib.__remote__.ui.elements.playicon.PlayIcon2;

import java.util.Map;

public class QuKanInciteVideo extends QukanPureImage {

    public QuKanInciteVideo(int channel_flag) {
        super(channel_flag);
    }

    @Override
    public int drawStyle(int style, View view, final AdsObject data,
                         View closeView, Map<String, View.OnClickListener> actListener) {
        // The caller's style is ignored, and the fixed style code 510127 is always passed to the
        // parent drawing logic, so every instance renders with that one style.
        return super.drawStyle(510127, view, data, closeView, actListener);
    }

    @Override
    protected View getMiddleView(final AdsObject data, Context ctx, int id, int style) {
        FrameLayout frameLayout = new FrameLayout(ctx);
        ImageView image = new ExImageView(ctx);
        // The image height is the shared pure-image height, converted from dp to pixels, and its
        // width fills the frame.
        int height = (int) ValueUtils.dp2px(ctx, QuKanStyleConfig.Size.PUREIMAGE_HEIGHT);
        FrameLayout.LayoutParams paramsFl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);
        frameLayout.addView(image, paramsFl);
        frameLayout.setId(id);

        ImageLoader.get().load(data.native_material.logo_url, image);
        // The play icon is a 60dp square centered on the image and shows the material's duration;
        // it is added after the image so it draws on top of it.
        PlayIcon2 playIcon = new PlayIcon2(ctx);
        playIcon.setTime(data.native_material.duration);
        int iconSize = ICliUtils.PixelUtils.dp2px(ctx, 60.0F);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(iconSize, iconSize);
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        frameLayout.addView(playIcon, params);

        return frameLayout;
    }


}
