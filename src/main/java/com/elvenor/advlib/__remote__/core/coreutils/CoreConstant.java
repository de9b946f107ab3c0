package com.elvenor.advlib.__remote__.core.coreutils;

/**
 * Device and process values, filled by LibInit.init.
 */
public class CoreConstant {
    public static String DEVIMEI = "";
    public static String DEVIMSI = "";
    public static String DEVANDROIDID = "";
    public static int NETWORKTYPE = -1;
    public static String LIFETIME_ID = "";
    /** A build not yet released: verbose logs. */
    public static boolean UNSTABLE_VERSION = false;
}
