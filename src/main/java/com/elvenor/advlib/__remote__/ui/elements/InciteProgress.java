package com.elvenor.advlib.__remote__.ui.elements;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * A progress bar drawn in code: a rounded orange bar, or with setVideoProgress the flat white bar
 * along a video's bottom edge.
 */
public class InciteProgress extends View {

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mRound = true;
    private float mProgress = 0;

    public InciteProgress(Context context) {
        super(context);
        mTrackPaint.setColor(0xFFE0E0E0);
        mBarPaint.setColor(0xFFFF8A00);
    }

    public void setVideoProgress() {
        mRound = false;
        mTrackPaint.setColor(0x4D000000);
        mBarPaint.setColor(0xFFFFFFFF);
        invalidate();
    }

    /** A fraction 0..1; NaN and infinities (no known length) are ignored. */
    public void setProgress(float fraction) {
        if (Float.isNaN(fraction) || Float.isInfinite(fraction)) {
            return;
        }
        mProgress = Math.max(0, Math.min(1, fraction));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = mRound ? getHeight() / 2f : 0;
        canvas.drawRoundRect(new RectF(0, 0, getWidth(), getHeight()), r, r, mTrackPaint);
        canvas.drawRoundRect(new RectF(0, 0, getWidth() * mProgress, getHeight()), r, r, mBarPaint);
    }
}
