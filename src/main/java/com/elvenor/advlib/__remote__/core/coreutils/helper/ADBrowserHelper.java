/*
 * Builds Intents that open the ADBrowser activity for an ad. The base intent carries the click
 * time, a binder form of the ad object and an optional search id; the specialised variants add a
 * "cmd" extra with its arguments, or an action, on top of it. Builder wraps the same factories,
 * keeps the context they were given, and jump starts the built intent with that context.
 */
package com.elvenor.advlib.__remote__.core.coreutils.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.ui.front.ADBrowser;

public class ADBrowserHelper {

    /**
     * Passed as ptFlags by the shorter jumpProxyTarget overload when the caller gives no flag of
     * its own.
     */
    public static final int REQUEST_FLAG_RESULT = 0xFACE;

    private ADBrowserHelper() {
    }

    public static Intent jumpUniversal(
            @NonNull Context c,
            @NonNull AdsObject extAdsRsp, String searchid
    ) {
        Intent i = new Intent(c, ADBrowser.class);
        i.putExtra("clickTime", System.currentTimeMillis());
        i.putExtra("datamodel", extAdsRsp.toBinderHappy());
        // An empty or null search id leaves the extra absent rather than storing an empty value.
        if (!TextUtils.isEmpty(searchid)) {
            i.putExtra("iclicashsid", searchid);
        }
        if (!(c instanceof Activity)) {
            // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
            // non-Activity context such as an application or service context.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return i;
    }

    public static Intent jumpPmInstall(
            @NonNull Context c,
            @NonNull AdsObject extAdsRsp,
            String searchid,
            @NonNull String package_path,
            @NonNull String ref_url
    ) {
        Intent i = jumpUniversal(c, extAdsRsp, searchid);
        i.putExtra("cmd", "pminstall");
        i.putExtra("package_path", package_path);

        String rcvTitle = extAdsRsp.getStash("rcv_title", "");
        // If the ad has no stashed title, "apkdown" is used, so the rcv_title extra is never
        // empty.
        if (TextUtils.isEmpty(rcvTitle)) {
            rcvTitle = "apkdown";
        }
        i.putExtra("rcv_title", rcvTitle);
        i.putExtra("ref_url", ref_url);
        return i;
    }

    public static Intent jumpLauncher(
            @NonNull Context c,
            @NonNull AdsObject extAdsRsp,
            String searchid,
            @NonNull String pm_launch_pkg_name
    ) {
        Intent i = jumpUniversal(c, extAdsRsp, searchid);
        i.putExtra("cmd", "pmlaunch");
        i.putExtra("pm_launch_pkg_name", pm_launch_pkg_name);
        return i;
    }

    public static Intent jumpSurfing(
            @NonNull Context c, @NonNull AdsObject extAdsRsp, String searchid, @NonNull String action) {
        Intent i = jumpUniversal(c, extAdsRsp, searchid);
        // The component is already set to ADBrowser, so the action only adds information; it does
        // not change which activity opens.
        i.setAction(action);
        return i;
    }

    /**
     * Each jump* method replaces the intent and context held from any earlier call. Call jump or
     * getIntent afterwards to use the last intent built.
     */
    public static class Builder {

        private Intent mIntent = null;
        private Context mContext = null;

        public Builder jumpUniversal(
                @NonNull Context c,
                @NonNull AdsObject extAdsRsp, String searchid
        ) {
            mIntent = ADBrowserHelper.jumpUniversal(c, extAdsRsp, searchid);
            mContext = c;
            return this;
        }

        public Builder jumpProxyTarget(
                @NonNull Context c,
                @NonNull AdsObject extAdsRsp, String searchid, @NonNull Intent proxyTarget) {
            return jumpProxyTarget(c, extAdsRsp, searchid, REQUEST_FLAG_RESULT, proxyTarget);
        }

        public Builder jumpProxyTarget(
                @NonNull Context c,
                @NonNull AdsObject extAdsRsp, String searchid, int onActivityResultFlag, @NonNull Intent proxyTarget
        ) {
            mContext = c;
            mIntent = ADBrowserHelper.jumpUniversal(c, extAdsRsp, searchid);
            // The target intent travels as a nested extra, together with the result flag in
            // ptFlags, for ADBrowser to read.
            mIntent.putExtra("proxyTarget", proxyTarget);
            mIntent.putExtra("ptFlags", onActivityResultFlag);
            return this;
        }

        public Builder jumpPmInstall(
                @NonNull Context c,
                @NonNull AdsObject extAdsRsp,
                String searchid,
                @NonNull String package_path,
                @NonNull String ref_url
        ) {
            mIntent = ADBrowserHelper.jumpPmInstall(c, extAdsRsp, searchid, package_path, ref_url);
            mContext = c;
            return this;
        }

        public Builder jumpLauncher(
                @NonNull Context c,
                @NonNull AdsObject extAdsRsp,
                String searchid,
                @NonNull String pm_launch_pkg_name
        ) {
            mIntent = ADBrowserHelper.jumpLauncher(c, extAdsRsp, searchid, pm_launch_pkg_name);
            mContext = c;
            return this;
        }

        public Builder jumpSurfing(@NonNull Context c, @NonNull AdsObject extAdsRsp, String searchid, @NonNull String action
        ) {
            mIntent = ADBrowserHelper.jumpSurfing(c, extAdsRsp, searchid, action);
            mContext = c;
            return this;
        }

        public void jump() {
            // With no prior jump* call nothing is started. Every jump* method sets mContext
            // together with mIntent, so a non-null intent always has a context to start it with.
            if (mIntent != null) {
                mContext.startActivity(mIntent);
            }
        }

        public Intent getIntent() {
            // Returns null until a jump* method has been called, letting callers start the intent
            // themselves instead of using jump.
            return mIntent;
        }


    }
}
