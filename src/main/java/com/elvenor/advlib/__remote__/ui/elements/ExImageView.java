/*
 * A plain ImageView subclass whose constructor only passes the context on.
 */
package com.elvenor.advlib.__remote__.ui.elements;

import android.content.Context;
import android.widget.ImageView;

/**
 * The SDK's ImageView.
 */
public class ExImageView extends ImageView {

    public ExImageView(Context context) {
        super(context);
    }
}
