/*
 * Builds a fresh centred toast for each show call; its view is a white TextView on a rounded,
 * translucent black background.
 */
package com.elvenor.advlib.__remote__.ui.incite;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.elvenor.advlib.__remote__.core.ICliUtils;

/**
 * The toast that tells the user how many coins were just added, e.g. "+60金币".
 */
public class AddCoinToast {
    private final Context context;

    public AddCoinToast(Context context) {
        this.context = context;
    }

    public void show(int coin) {
        int pad = ICliUtils.PixelUtils.dp2px(context, 16);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xCC000000);
        bg.setCornerRadius(pad / 2f);
        TextView text = new TextView(context);
        text.setBackground(bg);
        text.setPadding(pad, pad / 2, pad, pad / 2);
        text.setTextColor(Color.WHITE);
        text.setTextSize(16);
        text.setText("+" + coin + "金币");
        // A Toast needs a thread with a Looper, so show is called from the main thread; the
        // padding is 16 dp sideways and half that vertically, with a corner radius of 8 dp.
        Toast toast = new Toast(context);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(text);
        toast.show();
    }
}
