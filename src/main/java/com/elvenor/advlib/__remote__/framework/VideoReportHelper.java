package com.elvenor.advlib.__remote__.framework;

import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.core.coreutils.netutils.NetUtils;
import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;

import java.util.Map;

/**
 * Play events of one ad's video, sent as "video" reports from the app context: op1 is the event,
 * with opt_duration (s), opt_type (1 first play, 2 resumed, 3 replay), opt_play_type (1 automatic,
 * 2 by the user) and opt_position (s). Without an ad every call does nothing.
 */
public class VideoReportHelper {

    public static final String REPORT_VIDEO_START = "REPORT_VIDEO_START";
    public static final String REPORT_VIDEO_PAUSE = "REPORT_VIDEO_PAUSE";
    public static final String REPORT_VIDEO_COMPLETE = "REPORT_VIDEO_COMPLETE";
    public static final String REPORT_VIDEO_PROGRESS = "REPORT_VIDEO_PROGRESS";

    private final AdsObject mAdsObject;

    public VideoReportHelper(AdsObject ad) {
        mAdsObject = ad;
    }

    public void reportStart(int duration, int type, int playType) {
        report(REPORT_VIDEO_START, duration, type, playType, -1);
    }

    public void reportPause(int duration, int playType) {
        report(REPORT_VIDEO_PAUSE, duration, -1, playType, -1);
    }

    public void reportComplete(int duration, int type, int playType) {
        report(REPORT_VIDEO_COMPLETE, duration, type, playType, -1);
    }

    /** Progress: the second the video has reached. */
    public void reportNum(int duration, int playType, int position) {
        report(REPORT_VIDEO_PROGRESS, duration, -1, playType, position);
    }

    private void report(String event, int duration, int type, int playType, int position) {
        if (mAdsObject == null) {
            return;
        }
        Map<String, String> data = new ICliUtils.MapFactory<String, String>().append("op1", event)
                .append("opt_duration", String.valueOf(duration))
                .append("opt_play_type", String.valueOf(playType)).getMap();
        if (type > 0) {
            data.put("opt_type", String.valueOf(type));
        }
        if (position >= 0) {
            data.put("opt_position", String.valueOf(position));
        }
        NetUtils.AsyncRcvReport(ICliUtils.ContextUtil.getAppContext(), mAdsObject, "video", data);
    }
}
