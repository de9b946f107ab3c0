package com.elvenor.advlib.__remote__.core.coreutils;

import android.util.Log;

/**
 * The SDK's log, over android.util.Log. crap() is verbose output, written only in unstable builds.
 */
public class LogMan {

    public static void crap(Object who, String msg) {
        if (CoreConstant.UNSTABLE_VERSION) {
            Log.v(who instanceof Class ? ((Class<?>) who).getSimpleName() : String.valueOf(who), msg);
        }
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
