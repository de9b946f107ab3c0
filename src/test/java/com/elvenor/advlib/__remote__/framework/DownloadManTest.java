/*
 * Exercises DownloadMan end to end against the test server's copy of one APK. Each test builds a
 * job through the same builder, starts it, and polls a Recorder listener until the job reports
 * finished or interrupted. The Recorder also reads the notification manager on every progress
 * callback. It can pause or abort the job from inside that callback, which is how the tests stop a
 * download partway. Results are checked against the served file's MD5, the DownloadDao row for the
 * URL, the posted notification and the requests the server logged.
 */
package com.elvenor.advlib.__remote__.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;

import com.elvenor.advlib.__remote__.SdkTestBase;
import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.core.SDKFlag;
import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.framework.DownloadManUtils.InstallMan;
import com.elvenor.advlib.__remote__.framework.DownloadManUtils.db.DownloadDao;
import com.elvenor.advlib.__remote__.framework.DownloadManUtils.notification.DownloadNotification;
import com.elvenor.stubs.StandInServer;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class DownloadManTest extends SdkTestBase {

    private static final String HOST = "apk.adsdk.example";
    private static final String PATH = "/demo.apk";
    private static final String URL = "http://" + HOST + PATH;
    /**
     * The served APK. Downloads are compared against its MD5 and its length.
     */
    private static final File SERVED = new File("stubs/www/" + HOST + PATH);
    /**
     * The type the install intent must carry for an APK, both on the notification and under
     * auto-install.
     */
    private static final String MIME = "application/vnd.android.package-archive";

    private AdsObject ad;
    private NotificationManager nm;

    /** Records what a job reports; optionally pauses or aborts the job at its first progress. */
    static class Recorder implements DownloadMan.DownloadProgressListener {
        /**
         * Every downloaded byte count, in arrival order. The callback appends here while the test
         * thread reads, so a copy-on-write list lets both proceed without locking.
         */
        final List<Long> progress = new CopyOnWriteArrayList<Long>();
        /**
         * The highest EXTRA_PROGRESS found on any posted notification across all callbacks. It
         * stays 0 if the notification never showed progress.
         */
        volatile int notifiedProgress;
        volatile boolean pauseAtFirstProgress;
        volatile boolean abortAtFirstProgress;
        /**
         * The flags and results are volatile so the test thread's waitFor polling sees writes made
         * by the job's callbacks.
         */
        volatile boolean paused;
        volatile String[] finished;
        volatile String[] interrupted;
        /**
         * Set by recorder(). onProgressChanged reads notifications through it, so it must be set
         * before the job starts.
         */
        NotificationManager nm;

        public void onDownloadQueue() {
        }

        public void onDownloadPause() {
            paused = true;
        }

        /**
         * job_detail[2] is the download URL (the first test checks this), so getDownloadMan finds
         * the running job by URL. The size() == 1 checks fire pause or abort only once, just after
         * the first count is recorded, leaving a part that is neither empty nor whole.
         */
        public void onProgressChanged(String[] job_detail, long downloaded, long total) {
            progress.add(downloaded);
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                notifiedProgress = Math.max(notifiedProgress, n.extras.getInt(Notification.EXTRA_PROGRESS));
            }
            if (pauseAtFirstProgress && progress.size() == 1) {
                DownloadMan.getDownloadMan(job_detail[2]).setPauseState();
            }
            if (abortAtFirstProgress && progress.size() == 1) {
                DownloadMan.getDownloadMan(job_detail[2]).abort(false);
            }
        }

        public void onDownloadInterruptted(String[] job_detail) {
            interrupted = job_detail;
        }

        public void onDownloadFinished(String[] job_detail) {
            finished = job_detail;
        }

        public void onTargetApkInstalled(String[] job_detail) {
        }
    }

    /**
     * Runs before every test. A handler that returns null lets the server answer normally; the MD5
     * checks show that this serves SERVED's content. Tests that need another answer re-register
     * the handler.
     */
    @Before
    public void freshState() throws Exception {
        freshDownloads();
        server.handle(HOST, PATH, r -> null);
        ad = new AdsObject();
        ad.native_material = new AdsObject.NativeMaterial();
        ad.native_material.app_name = "Demo";
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Recorder recorder() {
        Recorder r = new Recorder();
        r.nm = nm;
        return r;
    }

    /** Builds a job as the landing pages do, with a listener from the start. */
    private DownloadMan.Builder builder(String url, Recorder listener) {
        // The notification takes the ad's stash value under alter_rcv_tag, falling back to lpload.
        // The first test finds t=lpload on the trace report, so that is the tag these jobs send.
        return DownloadMan.builder(app).fileName("demo.apk").downloadUrl(url).listener(listener)
                .notification(DownloadNotification.newInstance(app, ad, ad.getStash("alter_rcv_tag", "lpload")));
    }

    private String text(Notification n) {
        // String.valueOf turns a missing text into "null", so a failed assertion shows the value
        // instead of throwing.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void downloadsTheApkWholeWithProgressAndOffersTheInstall() throws Exception {
        Recorder rec = recorder();
        DownloadMan dm = builder(URL, rec).build();
        // A built but unstarted job reports 64173. Other tests use the same value to tell an idle
        // job from a running or waiting one.
        assertEquals(64173, dm.getDownloadManStatus());
        dm.startDownload(app, "");
        waitFor(() -> rec.finished != null);

        File apk = new File(rec.finished[1]);
        assertEquals(ICliUtils.getFileMD5(SERVED), ICliUtils.getFileMD5(apk));
        assertEquals("demo.apk", rec.finished[0]);
        assertEquals(URL, rec.finished[2]);
        assertEquals(DownloadMan.REPORT_READY_INSTALL, rec.finished[3]);
        // More than three callbacks shows the body arrived in pieces. The last count must equal
        // the served length exactly.
        assertTrue(rec.progress.size() > 3);
        assertEquals(SERVED.length(), (long) rec.progress.get(rec.progress.size() - 1));
        assertTrue(rec.notifiedProgress > 0);
        assertEquals(DownloadMan.DOWNMAN_FINISH, DownloadDao.getInstance(app).queryByDownloadUrl(URL).status);

        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("下载完成，点击安装", text(shown.get(0)));
        // The notification's content intent is the install intent itself. Its data path points at
        // the finished file.
        Intent install = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(MIME, install.getType());
        assertEquals(apk.getAbsolutePath(), install.getData().getPath());
        // The show-notification report reaches the trace host asynchronously, so the test polls
        // for it rather than asserting at once.
        waitFor(() -> server.requests("rcv.adhost.example", "/trace").stream().anyMatch(r -> r.query.contains(
                "op1=" + DownloadMan.REPORT_DOWNLOAD_SHOW_NOTIFICATION) && r.query.contains("t=lpload")));
    }

    @Test
    public void aStoppedDownloadResumesWithARangeRequest() throws Exception {
        Recorder rec = recorder();
        // Pausing at the first progress leaves a part on disk that is shorter than the APK.
        rec.pauseAtFirstProgress = true;
        DownloadMan first = builder(URL, rec).isSupportDownloadKeep(true).build();
        first.startDownload(app, "");
        waitFor(() -> rec.paused);
        assertEquals(DownloadMan.DOWNMAN_PAUSE, DownloadDao.getInstance(app).queryByDownloadUrl(URL).status);
        // abort(true) on the paused job interrupts it but keeps the part. Compare abort(false) in
        // the next test, which deletes it.
        first.abort(true);
        waitFor(() -> rec.interrupted != null);
        File part = new File(rec.interrupted[1]);
        assertTrue(part.length() > 0 && part.length() < SERVED.length());

        Recorder again = recorder();
        DownloadMan second = builder(URL, again).isSupportDownloadKeep(true).build();
        // The aborted job is no longer returned for its URL, so this builder makes a new job.
        assertNotSame(first, second);
        second.startDownload(app, "");
        waitFor(() -> again.finished != null);
        // With isSupportDownloadKeep the new job writes into the same file, and the completed part
        // hashes the same as the served APK.
        assertEquals(part.getAbsolutePath(), again.finished[1]);
        assertEquals(ICliUtils.getFileMD5(SERVED), ICliUtils.getFileMD5(part));
        List<StandInServer.Request> requests = server.requests(HOST, PATH);
        StandInServer.Request last = requests.get(requests.size() - 1);
        // Strips "bytes=N-" down to N. For example, "bytes=8192-" gives 8192, the offset the
        // second job resumed from.
        long from = Long.parseLong(last.header("Range").replaceAll("bytes=(\\d+)-", "$1"));
        assertTrue(from > 0 && from < SERVED.length());
        // The server answered the range with 206 Partial Content, so only the rest of the file was
        // sent.
        assertEquals(206, last.status);
    }

    @Test
    public void anAbortedJobEndsAndDropsItsPartAndItsUrlDownloadsAgain() throws Exception {
        Recorder unstarted = recorder();
        // Aborting a job that never started must not block a later download of the same URL.
        builder(URL, unstarted).build().abort(false);
        Recorder again = recorder();
        builder(URL, again).build().startDownload(app, "");
        waitFor(() -> again.finished != null);

        Recorder reading = recorder();
        reading.abortAtFirstProgress = true;
        DownloadMan first = builder(URL, reading).build();
        first.startDownload(app, "");
        waitFor(() -> reading.interrupted != null);
        // The part is deleted after the interrupt callback may already have run, so the test polls
        // for its removal.
        waitFor(() -> !new File(first.getCurrentDownloadPath()).exists());

        Recorder paused = recorder();
        paused.pauseAtFirstProgress = true;
        DownloadMan second = builder(URL, paused).build();
        second.startDownload(app, "");
        waitFor(() -> paused.paused);
        // abort(false) drops the part of a paused job too, not only of one that is reading.
        second.abort(false);
        waitFor(() -> paused.interrupted != null);
        waitFor(() -> !new File(second.getCurrentDownloadPath()).exists());
    }

    @Test
    public void buildingARunningUrlAgainGivesTheRunningJob() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        // The handler blocks on the latch, which holds the first job's request open so the job is
        // still running when the URL is built again.
        server.handle(HOST, PATH, r -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            return null;
        });
        Recorder rec = recorder();
        DownloadMan first = builder(URL, rec).build();
        first.startDownload(app, "");
        // Waiting for the logged request makes sure the job is running before the second build.
        waitFor(() -> !server.requests(HOST, PATH).isEmpty());

        Recorder second = recorder();
        DownloadMan again = builder(URL, second).build();
        gate.countDown();
        // Building the running URL returns the same instance. That instance is past its unstarted
        // status, and both listeners see the one download finish.
        assertSame(first, again);
        assertFalse(again.getDownloadManStatus() == 64173);
        waitFor(() -> rec.finished != null && second.finished != null);
        assertEquals(rec.finished[1], second.finished[1]);
        // One request and one notification show the second build neither downloaded again nor
        // posted its own notification.
        assertEquals(1, server.requests(HOST, PATH).size());
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void aFailingUrlOrAForeignFileInterruptsWithItsReason() throws Exception {
        Recorder rec = recorder();
        builder("http://" + HOST + "/missing.apk", rec).build().startDownload(app, "");
        waitFor(() -> rec.interrupted != null);
        // For a failure, interrupted[3] is a JSON array. Element 1 holds the exception's class
        // name, here the one a 404 raises.
        assertEquals("java.io.FileNotFoundException", new JSONArray(rec.interrupted[3]).getString(1));
        assertNull(rec.finished);
        // The part is removed, and the DAO row is marked interrupted.
        assertFalse(new File(rec.interrupted[1]).exists());
        assertEquals(DownloadMan.DOWNMAN_INTERRUPT,
                DownloadDao.getInstance(app).queryByDownloadUrl("http://" + HOST + "/missing.apk").status);
        assertEquals("下载失败", text(shadowOf(nm).getAllNotifications().get(0)));

        // a file that doesn't match the md5 the caller gave is dropped as hijacked
        Recorder hijacked = recorder();
        builder(URL, hijacked).md5("00000000000000000000000000000000").build().startDownload(app, "");
        waitFor(() -> hijacked.interrupted != null);
        assertEquals(DownloadMan.REPORT_DOWNLOAD_DOWN_HIJACK, hijacked.interrupted[3]);
        assertFalse(new File(hijacked.interrupted[1]).exists());
    }

    @Test
    public void autoInstallStartsTheInstallerOrLaunchesTheInstalledApp() throws Exception {
        Recorder rec = recorder();
        builder(URL, rec).autoInstall(true).build().startDownload(app, "");
        waitFor(() -> rec.finished != null);
        // With autoInstall the installer is started directly rather than through a notification
        // tap.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(MIME, install.getType());
        // The read grant lets the installer open the content Uri served by InstallMan.ApkProvider.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // the installer reads the whole file through the Uri
        Robolectric.setupContentProvider(InstallMan.ApkProvider.class, install.getData().getAuthority());
        InputStream in = app.getContentResolver().openInputStream(install.getData());
        assertEquals(ICliUtils.getFileMD5(SERVED), ICliUtils.streamMD5(in, 0, -1)); // closing fails under Robolectric on JDK 17

        // once the APK's package is installed, the app is launched instead
        installDemoApp();
        Recorder relaunch = recorder();
        builder(URL, relaunch).autoInstall(true).build().startDownload(app, "");
        waitFor(() -> relaunch.finished != null);
        assertEquals("com.example.demoapp", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void onThePreInstallHostTheDownloadWaitsForTheUsersYes() throws Exception {
        // The static flags set is read reflectively so the finally block can remove the
        // pre-install flag. Otherwise later tests would also wait for a dialog.
        Field flags = SDKFlag.class.getDeclaredField("flags");
        flags.setAccessible(true);
        SDKFlag.addFlags("HUAWEI_PRE_INSTALL");
        try {
            // An Activity-based context lets the job show a dialog. getPackageName is overridden
            // so the job sees the pre-install host's package.
            Context host = new ContextWrapper(Robolectric.buildActivity(Activity.class).setup().get()) {
                @Override
                public String getPackageName() {
                    return "com.norvarel.qukan";
                }
            };
            Recorder rec = recorder();
            DownloadMan dm = builder(URL, rec).build();
            dm.startDownload(host, "");
            AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertTrue(ask.isShowing());
            // While the dialog is open the job keeps its unstarted status.
            assertEquals(64173, dm.getDownloadManStatus());
            // Only the positive button starts the download that the test then waits on.
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> rec.finished != null);
        } finally {
            ((Set<?>) flags.get(null)).remove("HUAWEI_PRE_INSTALL");
        }
    }
}
