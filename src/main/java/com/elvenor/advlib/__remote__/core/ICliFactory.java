package com.elvenor.advlib.__remote__.core;

public class ICliFactory {

    /**
     * Features this build supports, as listed in the diagnostic dump.
     */
    public static final String[] NSDK_SUPPORT_FEATURE = {"webview", "x5", "video", "download", "incite"};
}
