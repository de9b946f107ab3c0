/*
 * Turns the bottom panel into a floating card with a white rounded background, 16dp margins and
 * padding, a dark title, a close button in the top-right corner, and its own click tags and gray
 * description line. The card starts INVISIBLE. open() slides it up into place and close() hides it
 * and slides it down, each after a 100ms delay, with isOpen turning repeated calls into no-ops.
 * The close button reports a FLOAT_CLOSE_CLICK event before calling close().
 */
package com.elvenor.advlib.__remote__.ui.incite.video;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.framework.ImageLoader;

public class VStyleStartLayout2 extends VStyleStartLayout {
    /**
     * False until open() runs; it guards open and close so each acts only on a change of state.
     */
    private boolean isOpen;

    public VStyleStartLayout2(Context context, AdsObject adsObject) {
        super(context, adsObject);
        // The card stays hidden from construction until open() is called.
        setVisibility(View.INVISIBLE);
        init(context, adsObject);
    }

    private void init(final Context context, final AdsObject adsObject) {
        // title was created by the base constructor, so it is non-null here; the dark color stands
        // out on the white card.
        title.setTextColor(Color.parseColor("#313332"));
        // Replaces the base class's gradient with the white rounded card.
        setBackgroundDrawable(placeholder(context));
        // These new params and this padding replace those the base constructor set: the card is
        // still full width and bottom-aligned, but inset 16dp on every side.
        final LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(ALIGN_PARENT_BOTTOM);
        layoutParams.setMargins(
                ICliUtils.PixelUtils.dp2px(context, 16),
                ICliUtils.PixelUtils.dp2px(context, 16),
                ICliUtils.PixelUtils.dp2px(context, 16),
                ICliUtils.PixelUtils.dp2px(context, 16)
        );
        setLayoutParams(layoutParams);
        setPadding(ICliUtils.PixelUtils.dp2px(context, 16),
                ICliUtils.PixelUtils.dp2px(context, 16),
                ICliUtils.PixelUtils.dp2px(context, 16),
                ICliUtils.PixelUtils.dp2px(context, 16));
        // close button
        ImageView closeView = new ImageView(context);
        closeView.setBackgroundColor(Color.parseColor("#888888"));

        // A 20dp square with 5dp padding, which leaves a 10dp area for the close image inside the
        // gray background.
        final LayoutParams closeViewParams = new LayoutParams(ICliUtils.PixelUtils.dp2px(context, 20), ICliUtils.PixelUtils.dp2px(context, 20));
        int padding = ICliUtils.PixelUtils.dp2px(context, 5);
        closeView.setPadding(padding, padding, padding, padding);
        ImageLoader.get().load(ImageLoader.HOST_IMG_CDN + "incite_video_float_close.png", closeView);

        // Pinned to the card's top-right corner.
        closeViewParams.addRule(ALIGN_PARENT_RIGHT);
        closeViewParams.addRule(ALIGN_PARENT_TOP);
        addView(closeView, closeViewParams);

        closeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event is reported before close() is called, even when the card is already
                // closed.
                InciteVideoReportHelper.reportEvent(context, adsObject, "FLOAT_CLOSE_CLICK");
                close();
            }
        });
    }

    @NonNull
    public static ShapeDrawable placeholder(Context context) {
        // All eight radii equal r, giving four identical 6dp corners; with no inner rectangle, the
        // shape is a solid white fill.
        float r = ICliUtils.PixelUtils.dp2px(context, 6);
        float[] outerR = new float[]{r, r, r, r, r, r, r, r};
        RoundRectShape rr = new RoundRectShape(outerR, null, null);
        ShapeDrawable shapeDrawable = new ShapeDrawable(rr);
        shapeDrawable.getPaint().setColor(Color.WHITE);
        shapeDrawable.getPaint().setStyle(Paint.Style.FILL);
        return shapeDrawable;
    }

    public void open() {
        if (!isOpen) {
            isOpen = true;
            // Y moves from 1.0 to 0.0 of the view's own height: the card starts one full height
            // below its place and ends in place, while X stays put.
            final TranslateAnimation ctrlAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f);
            ctrlAnimation.setDuration(500);
            ctrlAnimation.setInterpolator(new LinearInterpolator());
            // Visibility and the animation both start 100ms later, posted through the view.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    setVisibility(View.VISIBLE);
                    startAnimation(ctrlAnimation);
                }
            }, 100);
        }
    }

    public void close() {
        // Same guard as open: calling close on an already closed card does nothing.
        if (isOpen) {
            isOpen = false;
            // The reverse path: Y moves from 0.0 to 1.0 of the view's own height, with the default
            // interpolator.
            final TranslateAnimation ctrlAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 1.0f);
            ctrlAnimation.setDuration(500);
            // Runs 100ms later: sets the view to INVISIBLE, then starts the downward slide.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    setVisibility(View.INVISIBLE);
                    startAnimation(ctrlAnimation);
                }
            }, 100);
        }
    }

    @Override
    protected LinearLayout getVerticalDesLine(Context context, AdsObject adsObject) {
        return InciteVideoViewHelper.getDesLineGray(context, adsObject.native_material.desc);
    }

    @Override
    public void reportDownBtnClick(View downBtn) {
        // The floating tags take the place of the base VIDEO tags; both overrides are applied
        // during the base constructor.
        downBtn.setTag("CLICK_TYPE_FLOAT_BTN");
    }

    @Override
    public void reportDesClick(View des) {
        des.setTag("CLICK_TYPE_FLOAT_DES");
    }
}
