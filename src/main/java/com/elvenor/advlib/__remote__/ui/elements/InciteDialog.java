/*
 * Builds the coin popup in code: a vertical layout with the offer text and a horizontal
 * ProgressBar whose maximum is 100, so setProgress takes a percentage. The two location setters
 * move the window by changing its gravity and offset.
 */
package com.elvenor.advlib.__remote__.ui.elements;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;

/**
 * The "download and install to earn coins" popup of an app ad, with the download's progress; its
 * window can be placed at x and y.
 */
public class InciteDialog extends Dialog {
    private final ProgressBar mProgress;

    public InciteDialog(Context context, int coin, AdsObject ad) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // 16 dp converted to pixels, used on all four sides.
        int pad = ICliUtils.PixelUtils.dp2px(context, 16);
        root.setPadding(pad, pad, pad, pad);
        TextView text = new TextView(context);
        text.setText("下载并安装「" + ad.getAppName() + "」，可得 " + coin + " 金币");
        root.addView(text);
        mProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        mProgress.setMax(100);
        root.addView(mProgress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    public void setDialogLocationX(int x) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Keeps the vertical gravity bits and makes the horizontal one LEFT, so lp.x counts from
        // the left edge; under the default centred gravity, x would shift the window from the
        // centre instead.
        lp.gravity = (lp.gravity & Gravity.VERTICAL_GRAVITY_MASK) | Gravity.LEFT;
        lp.x = x;
        getWindow().setAttributes(lp);
    }

    public void setDialogLocationY(int y) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // The same for the vertical axis: the horizontal bits are kept and TOP is set, so lp.y
        // counts down from the top.
        lp.gravity = (lp.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.TOP;
        lp.y = y;
        getWindow().setAttributes(lp);
    }

    /** The download's percentage; any thread may call it (the bar posts its own redraw). */
    public void setProgress(int percent) {
        mProgress.setProgress(percent);
    }
}
