package com.elvenor.advlib.__remote__.core.bugman;

import android.util.Log;

import com.elvenor.advlib.__remote__.core.coreutils.netutils.NetUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports exceptions the SDK caught to the report host. Never throws.
 */
public class BugMan {

    public static void AsyncReportException(Object src, Throwable t) {
        AsyncReportException(src, null, t);
    }

    /**
     * src is the reporting object or its Class; msg may be null.
     */
    public static void AsyncReportException(Object src, String msg, Throwable t) {
        try {
            String from = src instanceof Class ? ((Class<?>) src).getName() : String.valueOf(src == null ? null : src.getClass().getName());
            Log.w("BugMan", from + ": " + msg, t);
            Map<String, String> map = new HashMap<String, String>();
            map.put("op1", t == null ? "null" : t.getClass().getName());
            map.put("op2", msg != null ? msg : String.valueOf(t == null ? null : t.getMessage()));
            map.put("opt_stack", Log.getStackTraceString(t));
            NetUtils.AsyncRcvReport(null, from, "nsdkexception", map);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
