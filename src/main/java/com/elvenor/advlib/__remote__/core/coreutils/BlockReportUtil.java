/*
 * Measures how long an operation took, from a caller-supplied start timestamp to now, and sends it
 * as a "BlockReport" event. Every call logs the parameters as JSON. The plain variants always send
 * the report; the random variants send it for about one call in 30000. The constant strings are
 * values for the op1 label.
 */
package com.elvenor.advlib.__remote__.core.coreutils;

import android.util.Log;

import com.elvenor.advlib.__remote__.core.bugman.BugMan;
import com.elvenor.advlib.__remote__.core.coreutils.netutils.NetUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class BlockReportUtil {

    public static String GET_ADREQUEST = "GET_ADREQUEST";
    public static String INIT_INSTANCE = "INIT_INSTANCE";
    public static String INVOKE_ADV = "INVOKE_ADV";
    public static String INVOKE_ADV_NETWORK = "INVOKE_ADV_NETWORK";
    public static String UPDATE_VIEW = "UPDATE_VIEW";
    public static String IMAGELOADER = "IMAGELOADER";
    public static String UPDATEVIEW_2_IMAGE_LOADED = "UPDATEVIEW_2_IMAGE_LOADED";

    public static void reportInfo(String op1, long time) {
        reportInfo(op1, time, null);
    }

    public static void reportInfo(String op1, long time, Map<String, String> params) {
        reportInfo(op1, time, false, params);
    }

    public static void randomReportInfo(String op1, long time) {
        randomReportInfo(op1, time, null);
    }

    public static void randomReportInfo(String op1, long time, Map<String, String> params) {
        reportInfo(op1, time, true, params);
    }

    /**
     * The time argument is compared with System.currentTimeMillis, so it must be a timestamp taken
     * the same way; the result is the elapsed time in milliseconds.
     */
    public static void reportInfo(String op1, long time, boolean isRandom, Map<String, String> params) {
        try {
            long deltaTime = System.currentTimeMillis() - time;
            Map<String, String> map = new HashMap();
            if (null != params) {
                map.putAll(params);
            }
            // These two keys are written after the caller's params are copied, so they overwrite
            // any params entries with the same names.
            map.put("op1", op1);
            map.put("opt_block_time", String.valueOf(deltaTime));
            Log.i("BlockReportUtil", (new JSONObject(map)).toString());
            // nextInt(30000) equals 1 with probability 1/30000, so random reports are sent rarely
            // while non-random ones are always sent.
            if (!isRandom || (new Random()).nextInt(30000) == 1) {
                NetUtils.AsyncRcvReport(null, "BlockReport", "nsdkdelay", map);
            }
        } catch (Throwable throwable) {
            // Failures are printed and reported rather than thrown, so timing code never breaks
            // the caller's flow.
            throwable.printStackTrace();
            BugMan.AsyncReportException(BlockReportUtil.class, throwable);
        }
    }
}
