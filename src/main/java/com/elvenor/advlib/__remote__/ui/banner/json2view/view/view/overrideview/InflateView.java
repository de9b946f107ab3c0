package com.elvenor.advlib.__remote__.ui.banner.json2view.view.view.overrideview;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * A slot whose content its InflateManager puts in and swaps (see InflateViewHelper).
 */
public class InflateView extends LinearLayout {

    public InflateView(Context context) {
        super(context);
    }
}
