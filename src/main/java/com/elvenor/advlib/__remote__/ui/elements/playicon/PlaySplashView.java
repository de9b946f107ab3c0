package com.elvenor.advlib.__remote__.ui.elements.playicon;

import android.content.Context;
import android.graphics.Canvas;

/**
 * A cover over the whole deck: a dim layer with the play glyph and the duration in its middle.
 */
public class PlaySplashView extends PlayIcon {

    public PlaySplashView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0x66000000);
        drawGlyph(canvas, getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) * 0.2f);
    }
}
