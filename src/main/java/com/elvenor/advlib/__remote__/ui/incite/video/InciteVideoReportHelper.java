package com.elvenor.advlib.__remote__.ui.incite.video;

import android.content.Context;
import android.text.TextUtils;

import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.core.coreutils.netutils.NetUtils;
import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;

import java.util.Map;

/**
 * Reports of the incentive (reward) video and its views, sent with t=incite_video and the event
 * as op1.
 */
public class InciteVideoReportHelper {

    public static void reportEvent(Context context, AdsObject adsObject, String event) {
        NetUtils.AsyncRcvReport(context, adsObject, "incite_video",
                new ICliUtils.MapFactory<String, String>().append("op1", event).getMap());
    }

    /** op1 = event, with ext's values as text. */
    public static void reportEvent(Context context, AdsObject adsObject, String event, Map<String, Object> ext) {
        Map<String, String> data = new ICliUtils.MapFactory<String, String>().append("op1", event).getMap();
        for (Map.Entry<String, Object> entry : ext.entrySet()) {
            data.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        NetUtils.AsyncRcvReport(context, adsObject, "incite_video", data);
    }

    /** op1 = event, with the seconds played and the video's length; extra only when given. */
    public static void reportEventWithTime(Context context, AdsObject ad, String event, int playTime, int duration, String extra) {
        Map<String, String> data = new ICliUtils.MapFactory<String, String>().append("op1", event)
                .append("opt_playTime", String.valueOf(playTime))
                .append("opt_totalTime", String.valueOf(duration)).getMap();
        if (!TextUtils.isEmpty(extra)) {
            data.put("opt_extra", extra);
        }
        NetUtils.AsyncRcvReport(context, ad, "incite_video", data);
    }
}
