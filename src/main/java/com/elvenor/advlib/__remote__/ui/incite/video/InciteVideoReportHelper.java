package com.elvenor.advlib.__remote__.ui.incite.video;

import android.content.Context;

import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.core.coreutils.netutils.NetUtils;
import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;

/**
 * Events of the incite video views, sent as "incite_video" reports with the event as op1.
 */
public class InciteVideoReportHelper {

    public static void reportEvent(Context context, AdsObject adsObject, String event) {
        NetUtils.AsyncRcvReport(context, adsObject, "incite_video",
                new ICliUtils.MapFactory<String, String>().append("op1", event).getMap());
    }
}
