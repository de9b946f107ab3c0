package com.elvenor.advlib.__remote__.core;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Flags the host app hands to LibInit.init, e.g. "DISABLE_TROUBLEMAKER" or "HUAWEI_PRE_INSTALL".
 */
public class SDKFlag {

    private static final Set<String> flags = new HashSet<String>();

    public static synchronized void addFlags(String... names) {
        flags.addAll(Arrays.asList(names));
    }

    public static synchronized boolean hasFlag(String name) {
        return flags.contains(name);
    }
}
