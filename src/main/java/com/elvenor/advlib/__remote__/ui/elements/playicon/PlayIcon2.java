package com.elvenor.advlib.__remote__.ui.elements.playicon;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * The play button as a white ring, with the triangle and the duration inside.
 */
public class PlayIcon2 extends PlayIcon {

    public PlayIcon2(Context context) {
        super(context);
        mCirclePaint.setColor(Color.WHITE);
        mCirclePaint.setStyle(Paint.Style.STROKE);
    }
}
