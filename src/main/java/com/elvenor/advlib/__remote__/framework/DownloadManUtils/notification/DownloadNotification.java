/*
 * Each instance owns one notification id, so a job's updates replace only its own entry.
 * createAndShowNotification must run before updateProgressNotification, because only it sets the
 * builder that progress updates reuse; the finish and failure notices are built fresh under the
 * same id and so replace the progress bar.
 */
package com.elvenor.advlib.__remote__.framework.DownloadManUtils.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.core.coreutils.netutils.NetUtils;
import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.framework.DownloadMan;
import com.elvenor.advlib.__remote__.framework.DownloadManUtils.InstallMan;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The status-bar notification of one ad's APK download: progress while it runs, tap-to-install
 * when done, a failure note when interrupted. Its showing is reported under the ad's rcv tag.
 */
public class DownloadNotification implements INotification {
    private static final String CHANNEL_ID = "advlib_download";
    /**
     * Each instance takes the next value, used both as its notification id and as the request code
     * of its install PendingIntent, keeping both distinct across jobs in the process.
     */
    private static final AtomicInteger sNextId = new AtomicInteger(0xD0A0);

    private final Context mContext;
    private final AdsObject mAd;
    private final String mReportTag;
    private final String mTitle;
    private final int mId = sNextId.incrementAndGet();
    /**
     * Null until createAndShowNotification runs; updateProgressNotification relies on it being
     * set.
     */
    private Notification.Builder mBuilder;

    private DownloadNotification(Context context, AdsObject ad, String reportTag) {
        mContext = context;
        mAd = ad;
        mReportTag = reportTag;
        // Falls back to a generic title when the ad has no app name.
        mTitle = TextUtils.isEmpty(ad.getAppName()) ? "该应用" : ad.getAppName();
    }

    /** Shows nothing yet: DownloadMan calls createAndShowNotification once the job is queued. */
    public static DownloadNotification newInstance(Context context, AdsObject ad, String reportTag) {
        return new DownloadNotification(context, ad, reportTag);
    }

    private NotificationManager manager() {
        return (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Notification.Builder newBuilder(int icon, String text) {
        Notification.Builder builder;
        // From API 26 a notification must name a channel; creating a channel with an id that
        // already exists is allowed, so this runs on every build.
        if (Build.VERSION.SDK_INT >= 26) {
            manager().createNotificationChannel(new NotificationChannel(CHANNEL_ID, "下载", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(mContext, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(mContext);
        }
        // setOnlyAlertOnce keeps the many progress updates under one id from alerting again each
        // time.
        return builder.setSmallIcon(icon).setContentTitle(mTitle).setContentText(text).setOnlyAlertOnce(true);
    }

    @Override
    public void createAndShowNotification() {
        mBuilder = newBuilder(android.R.drawable.stat_sys_download, String.format(DownloadMan.STARTS_DOWNLOAD_USER_HINT, mTitle))
                .setOngoing(true).setProgress(100, 0, false);
        manager().notify(mId, mBuilder.build());
        NetUtils.AsyncRcvReport(mContext, mAd, mReportTag, new ICliUtils.MapFactory<String, String>()
                .append("op1", DownloadMan.REPORT_DOWNLOAD_SHOW_NOTIFICATION).getMap());
    }

    @Override
    public void updateProgressNotification(int percent) {
        // Reuses the ongoing builder so only bar and text change; a percent of 40 fills the bar to
        // 40 of 100 and shows the text 40%.
        manager().notify(mId, mBuilder.setProgress(100, percent, false).setContentText(percent + "%").build());
    }

    @Override
    public void showFinishNotification(File apk) {
        // FLAG_IMMUTABLE exists from API 23; below that no extra flag is added.
        int immutable = Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0;
        PendingIntent install = PendingIntent.getActivity(mContext, mId, InstallMan.build(mContext, apk).getIntent(),
                PendingIntent.FLAG_UPDATE_CURRENT | immutable);
        manager().notify(mId, newBuilder(android.R.drawable.stat_sys_download_done, "下载完成，点击安装")
                .setContentIntent(install).setAutoCancel(true).build());
    }

    @Override
    public void interrupt() {
        manager().notify(mId, newBuilder(android.R.drawable.stat_notify_error, "下载失败").build());
    }
}
