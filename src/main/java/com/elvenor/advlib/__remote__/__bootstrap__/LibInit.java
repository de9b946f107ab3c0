package com.elvenor.advlib.__remote__.__bootstrap__;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.core.clicache.universe.UniBundle;
import com.elvenor.advlib.__remote__.core.SDKFlag;
import com.elvenor.advlib.__remote__.core.config.GlobalConfig;
import com.elvenor.advlib.__remote__.core.coreutils.CoreConstant;
import com.elvenor.advlib.__remote__.framework.Ch4omeFw.pool.BaseWebPoolController;
import com.elvenor.advlib.__remote__.framework.Ch4omeFw.pool.QKWebPool;
import com.elvenor.advlib.__remote__.framework.DownloadMan;
import com.elvenor.advlib.__remote__.framework.DownloadManUtils.WebDownloadMan;
import com.elvenor.advlib.__remote__.ui.incite.EventBus;
import com.elvenor.advlib.__remote__.ui.incite.EventMsg;

import java.util.UUID;

/**
 * The SDK's start: a host app calls init once, from its Application or first Activity.
 */
public class LibInit {

    public static final String aisdk_bootstrap_version = "1";

    public static void init(Context context, String... flags) {
        SDKFlag.addFlags(flags);
        ICliUtils.ContextUtil.setAppContext(context);
        Context app = ICliUtils.ContextUtil.getAppContext();
        CoreConstant.LIFETIME_ID = UUID.randomUUID().toString();
        CoreConstant.DEVANDROIDID = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            // Needs READ_PHONE_STATE, and newer systems refuse it to apps: the ids stay empty.
            TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
            CoreConstant.DEVIMEI = tm.getDeviceId();
            CoreConstant.DEVIMSI = tm.getSubscriberId();
        } catch (Exception e) {
        }
        try {
            NetworkInfo info = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            CoreConstant.NETWORKTYPE = info == null ? -1 : info.getType();
        } catch (Exception e) {
        }
        GlobalConfig.getInstance();
        // Fetches the preload whitelist, so the first ad shown can already preload its page.
        WebDownloadMan.getInstance();
        // Warms a landing-page view of each kind for ADBrowser.
        QKWebPool.getInstance().init(app, 1, new BaseWebPoolController());
        // Tells the finished APK downloads, and the incite views (event 23), when a package gets
        // installed, and records when, for the landing page's guide to the app store.
        IntentFilter added = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        added.addDataScheme("package");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                DownloadMan.onPackageAdded(context, intent.getData().getSchemeSpecificPart());
                EventBus.get().post(new EventMsg(23, intent.getData().getSchemeSpecificPart()));
                UniBundle.putLong("sp_time_app_add", System.currentTimeMillis());
            }
        }, added);
    }
}
