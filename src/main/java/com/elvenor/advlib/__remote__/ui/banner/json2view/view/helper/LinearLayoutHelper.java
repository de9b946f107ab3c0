/*
 * Applies LinearLayout-specific attributes on top of the common ones.
 */
package com.elvenor.advlib.__remote__.ui.banner.json2view.view.helper;

import android.view.View;
import android.widget.LinearLayout;

import com.elvenor.advlib.__remote__.ui.banner.json2view.view.view.IView;

/**
 * A LinearLayout's attributes: "orientation" "vertical" (else horizontal).
 */
public class LinearLayoutHelper extends ViewHelper {

    public LinearLayoutHelper(IView baseView, View view) {
        super(baseView, view);
    }

    @Override
    public void setViewProperties() {
        // Common attributes come first; the orientation defaults to horizontal when the attribute
        // is absent or any value other than "vertical".
        super.setViewProperties();
        ((LinearLayout) view).setOrientation("vertical".equals(attr("orientation"))
                ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
    }
}
