package com.elvenor.advlib.__remote__.__bootstrap__;

import com.elvenor.advlib.__remote__.core.SDKFlag;

/**
 * Switches the host app sets at the SDK's start, as flags of LibInit.init.
 */
public class Stabber {
    /** Flag "QUKAN_X5_SWITCH": every landing page uses X5 where its core can load. */
    public static boolean isQukanX5SwitchOpen() {
        return SDKFlag.hasFlag("QUKAN_X5_SWITCH");
    }
}
