/*
 * Shows the text as a toast at once, short or long; each call creates a new Toast from the given
 * context.
 */
package com.elvenor.advlib.__remote__.ui.incite;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    public static void showShort(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showLong(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }
}
