package com.elvenor.advlib.__remote__.misc.trdparty.tencent;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;

/**
 * Hands an app ad's download to Tencent's app store when the ad opts in (stash "qqdl" true) and
 * the store app is installed.
 */
public class QQDLHelper {
    public static final String QQDL_PACKAGE = "com.tencent.android.qqdownloader";

    /** true when the store took the download over. */
    public static boolean startQQDLHelper(Context context, AdsObject ad) {
        try {
            if (!ad.getStash("qqdl", false) || TextUtils.isEmpty(ad.getPackageName())
                    || context.getPackageManager().getLaunchIntentForPackage(QQDL_PACKAGE) == null) {
                return false;
            }
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("tmast://appdetails?pname=" + ad.getPackageName()))
                    .setPackage(QQDL_PACKAGE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
