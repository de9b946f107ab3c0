package com.elvenor.advlib.__remote__.framework.Ch4omeFw;

import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.tencent.smtt.sdk.QbSdk;

/**
 * Which engine the landing-page views may use.
 */
public class WebviewFactory {
    private static Boolean sSupportX5;

    /** Whether the TBS (X5) core can load on this device; asked once. */
    public static synchronized boolean isSupportX5() {
        if (sSupportX5 == null) {
            sSupportX5 = QbSdk.canLoadX5(ICliUtils.ContextUtil.getAppContext());
        }
        return sSupportX5;
    }
}
