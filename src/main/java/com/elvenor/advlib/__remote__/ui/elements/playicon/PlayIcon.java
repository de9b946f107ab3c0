/*
 * Draws the play button itself: onDraw fits a circle to the smaller side, then drawGlyph puts the
 * triangle and the optional label inside it. Subclasses can restyle the circle paint or replace
 * onDraw while keeping drawGlyph.
 */
package com.elvenor.advlib.__remote__.ui.elements.playicon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * A round play button drawn in code: a dark disc, a white triangle and the duration under it.
 */
public class PlayIcon extends View implements IPlayIcon {

    protected final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mGlyphPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mTriangle = new Path();
    private String mLabel = "";

    public PlayIcon(Context context) {
        super(context);
        mCirclePaint.setColor(0x99000000);
        mGlyphPaint.setColor(Color.WHITE);
        mGlyphPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void setTime(int seconds) {
        // 125 seconds gives "02:05"; 0 or less clears the label, which also recentres the
        // triangle.
        mLabel = seconds > 0 ? String.format("%02d:%02d", seconds / 60, seconds % 60) : "";
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = Math.min(getWidth(), getHeight()) / 2f;
        mCirclePaint.setStrokeWidth(r / 12);
        // The radius is reduced by the stroke width, so a stroked ring stays inside the view.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r - r / 12, mCirclePaint);
        drawGlyph(canvas, getWidth() / 2f, getHeight() / 2f, r);
    }

    /** The triangle and the label inside a circle of radius r at (cx, cy). */
    protected void drawGlyph(Canvas canvas, float cx, float cy, float r) {
        // Without a label the triangle spans cy - 0.35r to cy + 0.35r, centred; with a label it is
        // raised to cy - 0.45r through cy + 0.25r, leaving room for text whose baseline sits at cy
        // + 0.62r.
        float top = cy - r * (mLabel.isEmpty() ? 0.35f : 0.45f);
        mTriangle.reset();
        mTriangle.moveTo(cx - r * 0.25f, top);
        mTriangle.lineTo(cx + r * 0.35f, top + r * 0.35f);
        mTriangle.lineTo(cx - r * 0.25f, top + r * 0.7f);
        mTriangle.close();
        canvas.drawPath(mTriangle, mGlyphPaint);
        if (!mLabel.isEmpty()) {
            mGlyphPaint.setTextSize(r * 0.3f);
            canvas.drawText(mLabel, cx, cy + r * 0.62f, mGlyphPaint);
        }
    }
}
