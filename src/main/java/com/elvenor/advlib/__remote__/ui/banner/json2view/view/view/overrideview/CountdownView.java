/*
 * Shows a seconds countdown on a TextView, driven by one Runnable that decrements left and calls
 * show(), which reposts the Runnable every second until left reaches 0, then marks ended and calls
 * the listener. Ticks run only while attached: detaching removes the pending tick, and attaching
 * calls show() again, resuming from the seconds left.
 */
package com.elvenor.advlib.__remote__.ui.banner.json2view.view.view.overrideview;

import android.content.Context;
import android.widget.TextView;

/**
 * Counts its seconds down while attached, showing those left ("5s"), and tells its listener once
 * at 0; a listener set after the end is told at once.
 */
public class CountdownView extends TextView {

    public interface OnCountDownEndListener {
        void onEnd();
    }

    private int left;
    private boolean ended;
    private OnCountDownEndListener listener;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // With 3 seconds, attaching shows "3s", then ticks show "2s", "1s" and "0s", and at 0
            // the listener fires; ended then stops any later show() from reposting or firing
            // again.
            left--;
            show();
        }
    };

    public CountdownView(Context context, int seconds) {
        super(context);
        left = seconds;
        setText(Math.max(left, 0) + "s");
    }

    public void setListener(OnCountDownEndListener listener) {
        this.listener = listener;
        if (ended && listener != null) {
            listener.onEnd();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        show();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(tick);
    }

    private void show() {
        if (ended) {
            return;
        }
        setText(Math.max(left, 0) + "s");
        if (left > 0) {
            postDelayed(tick, 1000);
        } else {
            ended = true;
            if (listener != null) {
                listener.onEnd();
            }
        }
    }
}
