package com.elvenor.advlib.__remote__.ui.elements;

import android.content.Context;
import android.widget.TextView;

/**
 * The SDK's own TextView, which its views build in code.
 */
public class ExTextView extends TextView {

    public ExTextView(Context context) {
        super(context);
    }
}
