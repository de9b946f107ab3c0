/*
 * Drives an app ad's download from one button: a tap on the bar and its DownloadTrigger run the
 * same performTriggerClick, which picks an action from whether the app is installed and from the
 * state of the one DownloadMan job the bar holds. The job's progress listener turns each download
 * event into the bar's text, which is posted to the main thread because jobs report from their own
 * threads.
 */
package com.elvenor.advlib.__remote__.ui.banner.json2view.view.view.overrideview;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.framework.DownloadMan;
import com.elvenor.advlib.__remote__.framework.DownloadManUtils.InstallMan;
import com.elvenor.advlib.__remote__.framework.DownloadManUtils.notification.DownloadNotification;

import java.io.File;
import java.util.UUID;

/**
 * The download bar of an app ad. A tap (or its trigger) opens the app when it is installed,
 * installs a finished APK, pauses or resumes a running download, else reports the click and
 * downloads the APK (the ad's h5_url). It shows where that stands: "立即下载", "45%", "继续",
 * "安装", "打开".
 */
public class DownloadBar2 extends TextView {

    private final AdsObject adsObject;
    private final DownloadTrigger trigger = new DownloadTrigger();
    /**
     * The last job started; null until the first download, and replaced by each new one.
     */
    private DownloadMan job;

    private final DownloadMan.DownloadProgressListener progress = new DownloadMan.DownloadProgressListener() {
        public void onDownloadQueue() {
            show("0%");
        }

        public void onDownloadPause() {
            show("继续");
        }

        public void onProgressChanged(String[] job_detail, long downloaded, long total) {
            // Whole percents: 450 of 1000 bytes gives 45%, and Math.max keeps a total of 0 from
            // dividing by zero.
            show(downloaded * 100 / Math.max(total, 1) + "%");
        }

        public void onDownloadInterruptted(String[] job_detail) {
            show("立即下载");
        }

        public void onDownloadFinished(String[] job_detail) {
            show("安装");
        }

        public void onTargetApkInstalled(String[] job_detail) {
            show("打开");
        }
    };

    public DownloadBar2(Context context, AdsObject adsObject) {
        super(context);
        this.adsObject = adsObject;
        setText("立即下载");
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trigger.performTriggerClick();
            }
        });
    }

    public DownloadTrigger getDownloadTrigger() {
        return trigger;
    }

    /** Download jobs call back from their threads. */
    private void show(final String text) {
        // post runs setText on the UI thread; calling it directly from a download thread would
        // throw.
        post(new Runnable() {
            @Override
            public void run() {
                setText(text);
            }
        });
    }

    /**
     * An inner class, so it shares the bar's ad and job; getDownloadTrigger lets other views start
     * exactly what a tap starts.
     */
    public class DownloadTrigger {

        /** Does what a tap on the bar does. */
        public void performTriggerClick() {
            Context context = getContext();
            // Checked first, so an installed app opens even when a job exists; on success the text
            // is set here, not by the listener.
            if (ICliUtils.startActivity(context, adsObject.getPackageName())) {
                setText("打开");
            } else if (job != null && job.isFinish()) {
                InstallMan.build(context, new File(job.getCurrentDownloadPath())).performInstallOrLaunch();
            } else if (job != null && (job.isRunning() || job.isPause())) {
                job.setPauseState();
            } else {
                // Only this branch reports the click, once per new download; the job's
                // notification gets the stash value under "alter_rcv_tag", with "incite_video" as
                // the second argument.
                adsObject.onClickedReport();
                String url = adsObject.native_material.h5_url;
                String name = ICliUtils.HTTPUtils.guessFileName(url, "", "application/octet-stream", UUID.randomUUID().toString(), "apk");
                job = DownloadMan.builder(context.getApplicationContext())
                        .downloadUrl(url)
                        .fileName(name)
                        .listener(progress)
                        .notification(DownloadNotification.newInstance(context.getApplicationContext(), adsObject,
                                adsObject.getStash("alter_rcv_tag", "incite_video")))
                        .build();
                job.startDownload(context, adsObject.getAppName());
            }
        }
    }
}
