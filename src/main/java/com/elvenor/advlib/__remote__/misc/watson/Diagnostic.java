/*
 * Collects device, SDK and host-app details into a labelled plain-text dump, and can put that dump
 * on the clipboard gzip-compressed and Base64-encoded. It is a lazily created singleton that holds
 * the application context, which getAppInfo and the clipboard copy need. getAll joins the device,
 * SDK and app sections in a fixed order and adds an ad section only when it is given a non-empty
 * map of extra pairs. Each section is a run of "KEY: value" lines, each ending in a newline.
 */
package com.elvenor.advlib.__remote__.misc.watson;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;

import com.elvenor.advlib.__remote__.__bootstrap__.LibInit;
import com.elvenor.advlib.__remote__.core.ICliFactory;
import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.core.bugman.BugMan;
import com.elvenor.advlib.__remote__.core.coreutils.CoreConstant;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class Diagnostic {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile Diagnostic instance = null;
    private Context mContext;

    public static Diagnostic getInstance(@NonNull Context context) {
        if (instance == null) {
            synchronized (Diagnostic.class) {
                if (instance == null) {
                    // Stores the application context rather than the one passed in, so an Activity
                    // handed to the first call is not held by the singleton; later calls ignore
                    // their context argument.
                    instance = new Diagnostic(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private Diagnostic(@NonNull Context context) {
        mContext = context;
    }

    private Context getContext() {
        return mContext;
    }

    public String getHWInfo() {
        return "FINGERPRINT: " + Build.FINGERPRINT + "\n" +
                "BRAND: " + Build.BRAND + "\n" +
                "MODEL: " + Build.MODEL + "\n" +
                "IMEI: " + CoreConstant.DEVIMEI + "\n" +
                "IMSI: " + CoreConstant.DEVIMSI + "\n" +
                "ANDROIDID: " + CoreConstant.DEVANDROIDID + "\n" +
                "NETTYPE: " + String.valueOf(CoreConstant.NETWORKTYPE) + "\n" +
                "ROOTED: " + String.valueOf(isDeviceRoot()) + "\n";
    }

    /**
     * Looks for an executable regular file named su in each PATH directory. An unset or empty PATH
     * gives false. The do/while(false) only exists so that break can leave early.
     */
    public static boolean isDeviceRoot() {
        String path = System.getenv("PATH");
        boolean result = false;
        do {
            if (TextUtils.isEmpty(path)) {
                break;
            }
            // For example, a PATH of "/sbin:/system/bin" checks "/sbin/su" and then
            // "/system/bin/su", stopping at the first one found.
            String[] pathList = path.split(":");
            if (ICliUtils.ContainerUtils.isEmptyArray(pathList)) {
                break;
            }
            for (String pathItem : pathList) {
                File file = new File(pathItem + "/su");
                if (file.isFile() && file.canExecute()) {
                    result = true;
                    break;
                }
            }
        } while (false);
        return result;
    }

    /**
     * Joins the feature entries with commas and no trailing comma: {"a","b"} gives "a,b", and an
     * empty array gives an empty FEATUREFLAG.
     */
    public String getAisdkInfo() {
        String featureflag = "";
        for (int i = 0; i < ICliFactory.NSDK_SUPPORT_FEATURE.length; i++) {
            featureflag += ICliFactory.NSDK_SUPPORT_FEATURE[i];
            if (i + 1 != ICliFactory.NSDK_SUPPORT_FEATURE.length) {
                featureflag += ",";
            }
        }
        return "CORE_VER: " + "1.849-spe2" + "\n" +
                "BS_VER: " + LibInit.aisdk_bootstrap_version + "\n" +
                "LIFETIME_ID: " + CoreConstant.LIFETIME_ID + "\n" +
                "FEATUREFLAG: " + featureflag + "\n";
    }

    public String getAppInfo() {
        PackageManager pm = getContext().getPackageManager();
        String packageName = getContext().getPackageName();
        String appName = "";
        String appVersion = "";
        String appVerCode = "";
        String MinSDK = "";
        String TargetSDK = "";
        String InstTime = "";
        String LastUpdTime = "";
        // Any failure leaves the fields not yet read as empty strings instead of aborting the
        // dump. Exceptions are also reported through BugMan; other Throwables are only printed.
        try {
            ApplicationInfo currentAppInfo = pm.getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
            PackageInfo currentPkgInfo = pm.getPackageInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
            appName = String.valueOf(currentAppInfo.loadLabel(pm));
            appVersion = currentPkgInfo.versionName;
            appVerCode = String.valueOf(currentPkgInfo.versionCode);
            // ApplicationInfo.minSdkVersion exists only from API 24, so on API 23 and below MINSDK
            // stays empty.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                MinSDK = String.valueOf(currentAppInfo.minSdkVersion);
            }
            TargetSDK = String.valueOf(currentAppInfo.targetSdkVersion);
            // Both times are milliseconds since the epoch, written as raw numbers.
            InstTime = String.valueOf(currentPkgInfo.firstInstallTime);
            LastUpdTime = String.valueOf(currentPkgInfo.lastUpdateTime);
        } catch (Exception e) {
            e.printStackTrace();
            BugMan.AsyncReportException(this, e);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return "PKGNAME: " + packageName + "\n" +
                "APPNAME: " + appName + "\n" +
                "APPVERSION: " + appVersion + "\n" +
                "APPVERCODE: " + appVerCode + "\n" +
                "MINSDK: " + MinSDK + "\n" +
                "TARGETSDK: " + TargetSDK + "\n" +
                "INSTTIME: " + InstTime + "\n" +
                "LASTUPDTIME: " + LastUpdTime + "\n";
    }

    public String getAll(Map<String, String> addon) {
        return "==== AICLK ADSDK INFORMATION DUMP ====\n\n" +
                "==== BEGIN DEVICE INFORMATION ====\n" +
                getHWInfo() +
                "==== END DEVICE INFORMATION ====\n" +
                "==== BEGIN SDK INFORMATION ====\n" +
                getAisdkInfo() +
                "==== END SDK INFORMATION ====\n" +
                "==== BEGIN APP INFORMATION ====\n" +
                getAppInfo() +
                "==== END APP INFORMATION ====\n" +
                (ICliUtils.ContainerUtils.isEmptyMap(addon) ? "" : "==== BEGIN AD INFORMATION ====\n" +
                        mapToKeyValueDump(addon) + "\n" +
                        "==== END AD INFORMATION ====");
    }

    public String getAll() {
        return getAll(Collections.<String, String>emptyMap());
    }

    /**
     * Skips any entry whose key or value is empty or null, upper-cases the keys, and follows the
     * map's own iteration order.
     */
    public String mapToKeyValueDump(@NonNull Map<String, String> map) {
        StringBuilder stringBuilder = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (!TextUtils.isEmpty(key) &&
                    !TextUtils.isEmpty(value)) {
                stringBuilder.append(key.toUpperCase()).append(": ").append(value).append('\n');
            }
        }
        return stringBuilder.toString();
    }

    public boolean getAllAndCopyToClipBoard(@NonNull Map<String, String> addon) {
        boolean copied = false;
        String content = getAll(addon);
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            GZIPOutputStream gostream = new GZIPOutputStream(baos);
            gostream.write(content.getBytes());
            gostream.flush();
            // The gzip stream must be closed before toByteArray is called, so that its trailer is
            // written; reading any earlier gives incomplete data.
            gostream.close();
            // Base64.DEFAULT breaks the output into lines, so the clipboard text has newlines in
            // it. To read the dump, the text must be Base64-decoded and then gunzipped.
            String encodeResult = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
            ClipboardManager clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText("sysinfo", encodeResult);
            clipboardManager.setPrimaryClip(clipData);
            // Set only after setPrimaryClip returns; any Throwable before that point leaves the
            // result false.
            copied = true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return copied;
    }

    public boolean getAllAndCopyToClipBoard() {
        return getAllAndCopyToClipBoard(Collections.<String, String>emptyMap());
    }
}
