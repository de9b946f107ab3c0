package com.elvenor.advlib.__remote__.ui.banner.json2view.view.utils;

import android.content.Context;

/**
 * Reads the values of a JSON template's attributes.
 */
public class ValueUtils {

    /** "true" (any case) is true; anything else, null too, is false. */
    public static boolean str2boolean(String value) {
        return "true".equalsIgnoreCase(value);
    }

    public static float dp2px(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
