/*
 * Static helpers that send player analytics events through MPlayerView.reportEvent. Each builds a
 * map whose "op1" entry names the event, adds optional "opt_" fields, and passes the map on with
 * the ads object. reportEventArray turns a comma-separated list from a view description into one
 * event per entry.
 */
package com.elvenor.advlib.__remote__.ui.banner.json2view.view.utils;

import android.content.Context;
import android.text.TextUtils;

import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.framework.MPlayerView;
import com.elvenor.advlib.__remote__.ui.banner.json2view.view.view.IView;

import java.util.HashMap;
import java.util.Map;

public class ReportHelper {

    /**
     * 视频加载所需时间上报
     *
     * @param isSdkViewPlayer true 上报 0，false 上报 1
     */
    public static void reportVideoPrepareTime(Context context, AdsObject mAdsObject, boolean isSdkViewPlayer) {
        Map<String, String> map = null;
        // Reported at most once per stored start time: it only fires while the time is positive,
        // and it resets the time to -1 afterwards, so repeat calls send nothing. opt_time is the
        // current time minus the stored one; for example, stored 1000 and now 1450 sends "450".
        if (mAdsObject.getTime() > 0) {
            map = new HashMap<>();
            String opType;
            if (mAdsObject.isInLandPage()) {
                opType = "LandPage";
            } else {
                opType = "List";
            }
            map.put("op1", "REPORT_VIDEO_PREPARE_TIME");
            map.put("opt_pageType", opType);
            map.put("opt_mpType", isSdkViewPlayer ? "0" : "1");
            map.put("opt_time", System.currentTimeMillis() - mAdsObject.getTime() + "");
            MPlayerView.reportEvent(context, mAdsObject, map);
            mAdsObject.setTime(-1);
        }
    }

    /**
     * Sends the caller's map as given, so the caller must supply "op1" and any other fields
     * itself.
     */
    public static void reportMap(Context context, AdsObject mAdsObject, Map<String, String> map) {
        MPlayerView.reportEvent(context, mAdsObject, map);
    }

    /**
     * The close time is sent as its decimal string alongside the close event name.
     */
    public static void reportCloseVideoPopupwindow(Context context, AdsObject mAdsObject, long time) {
        Map<String, String> map = new HashMap<>();
        map.put("op1", "REPORT_VIDEO_CLOSE_POPUPWINDOW");
        map.put("opt_time", time + "");
        MPlayerView.reportEvent(context, mAdsObject, map);
    }

    public static void reportVideoPopupWindowShow(Context context, AdsObject mAdsObject) {
        Map<String, String> map = new HashMap<>();
        map.put("op1", "REPORT_VIDEO_SHOW_POPUPWINDOW");
        MPlayerView.reportEvent(context, mAdsObject, map);
    }


    /**
     * Sends an event whose map carries only the "op1" entry, with the given name as its value.
     */
    public static void reportVideoEvent(Context context, AdsObject mAdsObject, String eventName) {
        Map<String, String> map = new HashMap<>();
        map.put("op1", eventName);
        MPlayerView.reportEvent(context, mAdsObject, map);
    }


    /**
     * 回传多个事件
     */
    public static void reportEventArray(Context context, IView baseView) {
        // Nothing is sent when either the view or its ads object is null, or when the report list
        // is empty.
        if (baseView == null) {
            return;
        }

        AdsObject adsObject = baseView.getAdsObject();
        if (adsObject == null) {
            return;
        }

        String eventArray = baseView.getReport();
        if (!TextUtils.isEmpty(eventArray)) {
            // Entries are sent in order and are not trimmed. Split drops trailing empty entries,
            // so "A,B," sends two events, A and B.
            String[] arr = eventArray.split(",");
            if (arr != null && arr.length > 0) {
                for (int i = 0; i < arr.length; i++) {
                    reportVideoEvent(context, adsObject, arr[i]);
                }
            }
        }
    }
}
