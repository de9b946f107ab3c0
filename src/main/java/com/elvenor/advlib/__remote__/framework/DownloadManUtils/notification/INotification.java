package com.elvenor.advlib.__remote__.framework.DownloadManUtils.notification;

import java.io.File;

/**
 * What DownloadMan shows the user of one download job.
 */
public interface INotification {

    /** The job is queued. */
    void createAndShowNotification();

    /** percent: 0..100, called when it rises. */
    void updateProgressNotification(int percent);

    void showFinishNotification(File apk);

    /** The job stopped before its end. */
    void interrupt();
}
