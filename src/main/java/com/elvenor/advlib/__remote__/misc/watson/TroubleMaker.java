/*
 * Provides helpers that filter a map down to simple values and that throw a NullPointerException
 * naming the first null argument. The thrown exception's stack trace is trimmed to start outside
 * this class. Throwing can be switched off with the DISABLE_TROUBLEMAKER SDK flag, which is read
 * once when the class loads.
 */
package com.elvenor.advlib.__remote__.misc.watson;

import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.core.SDKFlag;
import com.elvenor.advlib.__remote__.core.bugman.BugMan;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TroubleMaker {

    private static final String myClassName = TroubleMaker.class.getName();
    private static final boolean available = !SDKFlag.hasFlag("DISABLE_TROUBLEMAKER");

    /**
     * Keeps only entries whose values are a Boolean, Number, String or Map, dropping nulls and
     * every other type. Nested maps are kept as they are, not filtered. An empty or null input
     * gives an immutable empty map; any other input gives a new HashMap.
     */
    public static Map<String, Object> mapSerializable(Map<String, Object> map) {
        Map<String, Object> mapAfterStrip;
        if (ICliUtils.ContainerUtils.isEmptyMap(map)) {
            mapAfterStrip = Collections.emptyMap();
        } else {
            mapAfterStrip = new HashMap<String, Object>();
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                if (value instanceof Boolean ||
                        value instanceof Number ||
                        value instanceof String ||
                        value instanceof Map) {
                    mapAfterStrip.put(key, value);
                }
            }
        }
        return mapAfterStrip;
    }

    /**
     * Does nothing when disabled, when no arguments are given, or when none of them is null.
     * Otherwise it throws for the first null, counted from 1: (x, null, null) reports argument 2.
     */
    public static void raiseNullArg(Object... args) throws NullPointerException {
        do {
            if (!available) {
                break;
            }
            if (ICliUtils.ContainerUtils.isEmptyArray(args)) {
                break;
            }
            NullPointerException e = null;
            for (int i = 0; i < args.length; i++) {
                if (args[i] == null) {
                    e = new NullPointerException("Argument " + String.valueOf(i + 1) + " is null so we kick up this trouble!");
                    break;
                }
            }
            if (e == null) {
                break;
            }
            try {
                // drop this class's own frames so the trace starts at the caller
                final StackTraceElement[] ste = e.getStackTrace();
                int realStackStartOffset = 0;
                for (; realStackStartOffset < ste.length; realStackStartOffset++) {
                    if (!ste[realStackStartOffset].getClassName().startsWith(myClassName)) {
                        break;
                    }
                }
                // After this class's frames are skipped, one more frame is dropped if any remain.
                // That removes the method that called raiseNullArg, so the trace starts in the
                // code that passed it the null.
                if (realStackStartOffset + 1 < ste.length) {
                    realStackStartOffset++;
                }
                StackTraceElement[] trimmedStack = Arrays.copyOfRange(ste, realStackStartOffset, ste.length);
                e.setStackTrace(trimmedStack);
            } catch (Exception ex) {
                ex.printStackTrace();
                BugMan.AsyncReportException(TroubleMaker.class, e);
            }
            throw e;
        } while (false);
    }

}
