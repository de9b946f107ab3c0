/*
 * Downloads files, typically APKs, with one job per URL. The Builder either reuses the job already
 * registered for its URL or creates a WorkerDownloadMan and registers it in a static map.
 * startDownload moves a pending job to the queue state, persists the status through DownloadDao
 * and submits the job to a thread pool. Its Run method streams the body into the target file with
 * an HTTP range request, resuming from the file's length when download-keep is on. A separate
 * ticker thread polls the shared status once a second to deliver the finish or interrupt callback,
 * and pause and resume meet on a shared lock. Finished jobs wait in a list until onPackageAdded
 * matches the new package to their APK.
 */
package com.elvenor.advlib.__remote__.framework;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.app.AlertDialog;
import android.text.TextUtils;

import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.core.SDKFlag;
import com.elvenor.advlib.__remote__.core.bugman.BugMan;
import com.elvenor.advlib.__remote__.core.coreutils.LogMan;
import com.elvenor.advlib.__remote__.core.coreutils.netutils.NetUtils;
import com.elvenor.advlib.__remote__.framework.DownloadManUtils.DownloadEntity;
import com.elvenor.advlib.__remote__.framework.DownloadManUtils.InstallMan;
import com.elvenor.advlib.__remote__.framework.DownloadManUtils.db.DownloadDao;
import com.elvenor.advlib.__remote__.framework.DownloadManUtils.notification.INotification;
import com.elvenor.advlib.__remote__.framework.DownloadManUtils.throwable.DownloadManException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;

/**
 * Jobs are handed to a ThreadPoolExecutor as runnables. WorkerDownloadMan supplies the work in
 * Run, which the executor reaches through the SafeRunnable base class.
 */
public abstract class DownloadMan extends ICliUtils.SafeRunnable {
    private static final String TAG = "DownloadMan";

    /**
     * Every String[] job_detail passed to these callbacks has four slots: file name, absolute
     * target path, URL, and a status or error slot. The last slot holds a REPORT_* tag, the last
     * error, a JSON array of exception message and class name, or null.
     */
    public interface DownloadProgressListener {
        void onDownloadQueue();
        void onDownloadPause();
        /**
         * Called on the download thread only when the whole-number percentage rises, so a listener
         * gets at most about one call per percent.
         */
        void onProgressChanged(String[] job_detail, long downloaded, long total);
        void onDownloadInterruptted(String[] job_detail);
        void onDownloadFinished(String[] job_detail);
        void onTargetApkInstalled(String[] job_detail);
    }

    /**
     * These codes are written to DownloadDao and compared against stored rows in the worker
     * constructor, so changing a value makes rows saved earlier read as a different state. The
     * normal path is PENDING, then QUEUE in startDownload, then RUNNING in Run, then FINISH or
     * INTERRUPT, with PAUSE and RUNNING toggled in between.
     */
    public static final int DOWNMAN_QUEUE = 64174;
    public static final int DOWNMAN_PENDING = 64173;
    public static final int DOWNMAN_RUNNING = 64222;
    public static final int DOWNMAN_PAUSE = 64206;
    public static final int DOWNMAN_FINISH = 55981;
    public static final int DOWNMAN_INTERRUPT = 47789;

    /**
     * Tags that go in the fourth job_detail slot. This class sets REPORT_READY_INSTALL,
     * REPORT_DOWNLOAD_INSTALLED and REPORT_DOWNLOAD_DOWN_HIJACK itself.
     */
    public static final String RETURN_IN_MEANTIME = "RETURN_IN_MEANTIME";
    public static final String REPORT_DOWNLOAD_INSTALLED = "REPORT_DOWNLOAD_INSTALLED";
    public static final String REPORT_OPEN_APP_ONE_MIN = "REPORT_OPEN_APP_ONE_MIN";
    public static final String REPORT_OPEN_APP_FIVE_MIN = "REPORT_OPEN_APP_FIVE_MIN";
    public static final String REPORT_DOWNLOAD_ALREADY = "REPORT_DOWNLOAD_ALREADY";
    public static final String REPORT_INSTALLED_ALREADY = "REPORT_INSTALLED_ALREADY";
    public static final String REPORT_DOWNLOAD_ERROR = "REPORT_DOWNLOAD_ERROR";
    public static final String REPORT_DOWNLOAD_FINISH = "REPORT_DOWNLOAD_FINISH";
    public static final String REPORT_READY_INSTALL = "REPORT_READY_INSTALL";
    public static final String REPORT_DOWNLOAD_INST_HIJACK = "REPORT_DOWNLOAD_INST_HIJACK";
    public static final String REPORT_DOWNLOAD_DOWN_HIJACK = "REPORT_DOWNLOAD_DOWN_HIJACK";
    public static final String REPORT_DOWNLOAD_LAUNCH_SYSTEM_INSTALLER = "REPORT_DOWNLOAD_LAUNCH_SYSTTEM_INSTALLER";
    public static final String REPORT_DOWNLOAD_START="REPORT_DOWNLOAD_START";
    public static final String REPORT_DOWNLOAD_PAUSE="REPORT_DOWNLOAD_PAUSE";
    public static final String REPORT_DOWNLOAD_RESUME="REPORT_DOWNLOAD_RESUME";
    public static final String REPORT_DOWNLOAD_INSTABORT="REPORT_DOWNLOAD_INSTABORT";
    public static final String REPORT_DOWNLOAD_PKGADDED="REPORT_DOWNLOAD_PKGADDED";
    public static final String REPORT_DOWNLOAD_SHOW_NOTIFICATION="REPORT_DOWNLOAD_SHOW_NOTIFICATION";
    public static final String REPORT_DOWNLOAD_CLICK_NOTIFICATION="REPORT_DOWNLOAD_CLICK_NOTIFICATION";
    public static final String REPORT_DOWNLOAD_INSTALLED_NOTIFICATION="REPORT_DOWNLOAD_INSTALLED_NOTIFICATION";
    public static final String REPORT_DOWNLOAD_SHOW_FLOAT_WINDOW="REPORT_DOWNLOAD_SHOW_FLOAT_WINDOW";
    public static final String REPORT_DOWNLOAD_CLICK_FLOAT_WINDOW="REPORT_DOWNLOAD_CLICK_FLOAT_WINDOW";
    public static final String REPORT_DOWNLOAD_INSTALLED_FLOAT_WINDOW="REPORT_DOWNLOAD_INSTALLED_FLOAT_WINDOW";
    private static final String LASTERROR_HASH_MISMATCH = "LASTERROR_HASH_MISMATCH";
    /**
     * Format strings whose single %s takes the app name, for messages shown to the user.
     */
    public static final String STARTS_DOWNLOAD_USER_HINT="开始下载 %s";
    public static final String ALREADY_INSTALLED_USER_HINT="%s 已经安装，正在跳转到APP";

    /**
     * 代表某个 DownloadMan 在等待队列里等候开始下载。
     */
    /**
     * 代表某个 DownloadMan 正在运行中，此时 onProgressChanged() 会被回调
     */
    /**
     * 代表某个 DownloadMan 正常下载完成。
     */
    /**
     * 代表某个 DownloadMan 因故中止。
     */

    private static Map<String, DownloadMan> jobber = new ConcurrentHashMap<String, DownloadMan>();
    /**
     * One instance per URL. When the URL is already registered, the builder's file name, md5,
     * path, executor and notification are ignored and only its listener is added to the existing
     * job. A null builder yields null, and the URL must be non-null because ConcurrentHashMap
     * rejects null keys.
     */
    private static DownloadMan startsJob(Builder builder) {

        if (builder == null) {
            return null;
        }
        DownloadMan downloadMan;
        if (jobber.containsKey(builder.mDownloadUrl)) {
            LogMan.i(TAG, "\"" + builder.mDownloadUrl + "\" already queued, using previous instance");
            downloadMan = jobber.get(builder.mDownloadUrl);
            downloadMan.setDownloadProgressListener(builder.mListener);
        }else {
            //更多自定义设置可以在这里扩展
            downloadMan = new WorkerDownloadMan(builder.mContext, builder.mFileName, builder.mDownloadUrl, builder.mMd5, builder.mStoragePath, builder.mIsAutoInstall, builder.mPackageName, builder.mIsSupportDownloadKeep,builder.mExecutor,builder.mNotification);
            downloadMan.setDownloadProgressListener(builder.mListener);
            jobber.put(builder.mDownloadUrl, downloadMan);
        }
        return downloadMan;
    }

    /**
     * getExternalFilesDir returns null when external storage is unavailable. In that case the
     * shared external storage root is used in place of the app's private sub-folder.
     */
    public static File getStoragePath(@NonNull Context context) {
        File downloadPath = context.getExternalFilesDir("aiclk_down");
        if (downloadPath == null) {
            downloadPath = Environment.getExternalStorageDirectory();
        }
        return downloadPath;
    }

    /**
     * Returns null once the job's Run has finished, once it has been aborted, or if no job was
     * ever built for the URL, because each of those paths removes the map entry.
     */
    public static DownloadMan getDownloadMan(String url) {
        return jobber.get(url);
    }

    /** Finished jobs whose APK is not yet known to be installed. */
    private static CopyOnWriteArrayList<WorkerDownloadMan> installing = new CopyOnWriteArrayList<WorkerDownloadMan>();

    /**
     * Tells each finished job whose APK holds the package just added (LibInit's receiver of
     * ACTION_PACKAGE_ADDED) that its target is installed.
     */
    public static void onPackageAdded(Context context, String packageName) {
        // The copy-on-write list iterates over a snapshot, so removing the matched job inside this
        // loop cannot throw ConcurrentModificationException.
        for (WorkerDownloadMan job : installing) {
            String path = job.targetFile.getAbsolutePath();
            // Reads the package name out of the APK on disk. Calling equals on the argument means
            // a null result from the APK read simply fails to match, but packageName itself must
            // not be null.
            if (packageName.equals(ICliUtils.APKUtils.getPackageName(context, path))) {
                installing.remove(job);
                job.ReportTargetApkInstalled(new String[]{job.mFilename, path, job.mUrl, REPORT_DOWNLOAD_INSTALLED});
            }
        }
    }

    public static Builder builder(Context context) {
        return new Builder(context);
    }

    /**
     * Collects settings with fluent setters. Nothing is validated until build, which hands this
     * builder to startsJob.
     */
    public static class Builder{
        private Context mContext;
        private String mDownloadUrl;
        private String mMd5;
        private String mStoragePath;
        private String mFileName;
        private String mPackageName;
        private boolean mIsAutoInstall;
        private DownloadProgressListener mListener;
        private boolean mIsSupportDownloadKeep;
        private ThreadPoolExecutor mExecutor;
        private INotification mNotification;
        /**
         * Read only while the shared default pool is first being created.
         */
        private volatile int mThreads;
        /**
         * A single pool shared by every builder that supplies no executor of its own.
         */
        private static volatile ThreadPoolExecutor sExecutor;

        public Builder(Context context) {
            this.mContext=context;
        }

        public Builder downloadUrl(String mDownloadUrl) {
            this.mDownloadUrl = mDownloadUrl;
            return this;
        }

        public Builder md5(String md5) {
            this.mMd5 = md5;
            return this;
        }

        public Builder custoDownloadPath(String filePath) {
            this.mStoragePath = filePath;
            return this;
        }

        public Builder fileName(String fileName) {
            this.mFileName = fileName;
            return this;
        }

        public Builder packageName(String packageName) {
            this.mPackageName = packageName;
            return this;
        }

        public Builder autoInstall(boolean isAutoInstall) {
            this.mIsAutoInstall = isAutoInstall;
            return this;
        }

        public Builder listener(DownloadProgressListener listener) {
            this.mListener = listener;
            return this;
        }

        public Builder isSupportDownloadKeep(boolean isSupportDownloadKeep) {
            this.mIsSupportDownloadKeep = isSupportDownloadKeep;
            return this;
        }

        public Builder executor(ThreadPoolExecutor executor){
            this.mExecutor=executor;
            return this;
        }

        /**
         * Takes effect only if no executor is set and the shared default pool does not exist yet.
         * For example, calling newFixedThreadPool(3) on the first such build fixes the pool at 3
         * threads for all later default builds, and a later newFixedThreadPool(5) changes nothing.
         */
        public Builder newFixedThreadPool(int thread){
            this.mThreads=thread;
            return this;
        }

        public Builder notification(INotification notification){
            this.mNotification=notification;
            return this;
        }

        /**
         * The returned job may be an existing one for the same URL, possibly already running or
         * finished. Callers should check its status instead of assuming it is new.
         */
        public DownloadMan build() {
            if (this.mExecutor == null) {
                mExecutor=getDefaultThreadPool();
            }
            return startsJob(this);
        }

        /**
         * Double-checked locking on the volatile static makes concurrent first builds create only
         * one pool. The casts succeed because both Executors factories used here return
         * ThreadPoolExecutor instances.
         */
        private ThreadPoolExecutor getDefaultThreadPool() {
            if (sExecutor == null) {
                synchronized (Builder.class) {
                    if (sExecutor == null) {
                        if (mThreads != 0) {
                            sExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(mThreads);
                        } else {
                            sExecutor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
                        }
                    }
                }
            }
            return sExecutor;
        }
    }

    public abstract int getDownloadManStatus();

    public abstract List<DownloadProgressListener> getDownloadProgressListener();

    public boolean isPending() {
        return getDownloadManStatus() == DOWNMAN_PENDING;
    }

    public boolean isRunning() {
        return getDownloadManStatus() == DOWNMAN_RUNNING;
    }

    public boolean isFinish() {
        return getDownloadManStatus() == DOWNMAN_FINISH;
    }

    public boolean isPause() {
        return getDownloadManStatus() == DOWNMAN_PAUSE;
    }

    /**
     * True after abort, after a failed download, and after a hash mismatch, since all three set
     * DOWNMAN_INTERRUPT.
     */
    public boolean isIntercept() {
        return getDownloadManStatus() == DOWNMAN_INTERRUPT;
    }

    public abstract void setCustomUserAgent(String user_agent);

    public abstract void setDownloadProgressListener(DownloadProgressListener listener);

    public abstract void enforceRemoveListener(DownloadProgressListener listener);

    public abstract void removeListener(DownloadProgressListener listener);

    /**
     * Toggles between running and paused. Returns true only when a pause was applied, and does
     * nothing in any other state.
     */
    public abstract boolean setPauseState();

    public abstract String getCurrentDownloadPath();

    public abstract String getDownloadManURL();

    public abstract void abort(boolean mayInterruptIfRunning);

    public abstract void startDownload();

    public abstract void startDownload(Context context, String name);


    /**
     * Holds all per-job state. The status field is shared by up to three threads: the caller, the
     * pool thread in Run, and the ticker thread that Run starts.
     */
    private static class WorkerDownloadMan extends DownloadMan {
        private Context mContext;
        private String mUrl;
        private File targetFile;
        private String filemd5;
        private String user_agent = null;
        /**
         * Reset to 0 both before and after each run. While Run is active it counts the bytes on
         * disk, including any resumed prefix.
         */
        private long downloadedBytes = 0;
        private long totalBytes = 0;
        /**
         * Volatile because the caller, the download loop and the ticker each read and write it
         * without a common lock.
         */
        private volatile int downloadManStatus = DOWNMAN_PENDING;
        private String lastError = null;
        /**
         * Monitor on which the download loop waits while paused. setPauseState and abort notify
         * it.
         */
        private final Object workerLock = new Object();
        /**
         * Both the download thread's catch block and the ticker can report an interrupt. This flag
         * lets only the first one through, and startDownload re-arms it.
         */
        private boolean mFirstReportInterrupted = true;

        private boolean mIsAutoInstall;
        private boolean mIsSupportDownloadKeep;
        private List<DownloadProgressListener> listenerSet;
        /**
         * A 40 KB buffer allocated at the start of each run and dropped in the finally block.
         */
        private byte[] buf;
        private String mPagekageName;
        private String mFilename;
        private String customDownloadPath;
        private ThreadPoolExecutor mThreadPoolExecutor;
        /**
         * The ticker drains this queue about once a second and runs each runnable on its own
         * thread.
         */
        private BlockingQueue<Runnable> queue;
        /**
         * Set by startDownload and used by abort to cancel the pool task.
         */
        private Future<?> mFuture;
        private INotification mNotification;

        /**
         * Synchronized because the download thread writes the error and the ticker thread reads
         * it.
         */
        private synchronized String getLastError() {
            return lastError;
        }

        private synchronized void setLastError(String lastError) {
            this.lastError = lastError;
        }

        /**
         * With download-keep on, the constructor consults the stored row for this URL. If no md5
         * is given and a finished file exists that does not parse as an APK (empty or "none"
         * package), that file is deleted. If an md5 is given and matches the stored one, a
         * finished file that still hashes correctly marks the job DOWNMAN_FINISH right away.
         */
        private WorkerDownloadMan(Context context, String filename, String url, String md5, String custom_download_path, boolean isAutoInstall, String packageName, boolean isSupportDownloadKeep,ThreadPoolExecutor threadPoolExecutor,INotification notification) {
            mContext = context;
            mUrl = url;
            mIsAutoInstall = isAutoInstall;
            mPagekageName = packageName;
            mIsSupportDownloadKeep = isSupportDownloadKeep;
            mThreadPoolExecutor=threadPoolExecutor;
            mNotification=notification;
            File tempFile=null;
            DownloadEntity tempEntity=null;
            if (mIsSupportDownloadKeep) {
                DownloadEntity entity = DownloadDao.getInstance(context).queryByDownloadUrl(url);
                tempEntity=entity;
                if (entity != null && !TextUtils.isEmpty(entity.storagePath) && !TextUtils.isEmpty(entity.fileName)) {
                    if (TextUtils.isEmpty(md5)) {
                        File fileInfo = new File(entity.storagePath, entity.fileName);
                        tempFile=fileInfo;
                        // Once the file is deleted here, exists() becomes false, so the branch
                        // below picks a fresh path instead of reusing the stored one.
                        if (fileInfo.exists() && entity.status == DOWNMAN_FINISH) {
                            String pkgname = ICliUtils.APKUtils.getPackageName(mContext, fileInfo.getAbsolutePath());
                            if (TextUtils.isEmpty(pkgname) || "none".equals(pkgname)) {
                                fileInfo.delete();
                            }
                        }
                    }else {
                        // A different md5 leaves tempFile null, so a changed target never reuses
                        // the old file.
                        if (TextUtils.equals(md5, entity.md5)) {
                            File fileInfo = new File(entity.storagePath, entity.fileName);
                            tempFile=fileInfo;
                            if (fileInfo.exists() && entity.status == DOWNMAN_FINISH) {
                                if (verifyTargetFile(fileInfo, md5)) {
                                    downloadManStatus = DOWNMAN_FINISH;
                                }
                            }
                        }
                    }
                }
            }

            String altername = null;
            // Reuses the stored directory and name only when the stored file still exists.
            // Otherwise it chooses a directory, falling back to getStoragePath when none is given,
            // and a name that is free or already matches.
            if (tempFile == null || !tempFile.exists() || tempEntity == null) {
                if (TextUtils.isEmpty(custom_download_path)) {
                    customDownloadPath = getStoragePath(context).getAbsolutePath();
                } else {
                    customDownloadPath = custom_download_path;
                }
                targetFile = new File(customDownloadPath, filename);
                altername =createRealTargetFileIfNeed(filename, md5);
            }else {
                targetFile =tempFile;
                altername =tempEntity.fileName;
                this.customDownloadPath=tempEntity.storagePath;
                LogMan.i(TAG, "APK exists and full path is: " + tempFile.getAbsolutePath());
            }
            // createRealTargetFileIfNeed returns null when the requested name was usable as is, so
            // the original name is kept.
            mFilename=altername!=null?altername:filename;
            filemd5 = md5;
            listenerSet = new CopyOnWriteArrayList<DownloadProgressListener>();
            queue = new LinkedBlockingDeque<Runnable>();
            // Inserts or replaces the stored row with the status chosen above. For an already
            // verified file that status is DOWNMAN_FINISH, and startDownload will then do nothing
            // because it acts only on pending jobs.
            saveDownloadEntity();
        }

        /**
         * Without an md5, this walks alternative_filename(filename, 1), then 2 and so on until no
         * regular file sits at that name. With an md5, an existing file whose hash matches is
         * adopted and the job is marked finished. A file that does not match moves on to the next
         * alternative.
         */
        private String createRealTargetFileIfNeed(String filename, String md5) {
            String altername = null;
            int i = 0;
            if (TextUtils.isEmpty(md5)) {
                while (targetFile.isFile()) {
                    //生成一个找不到的文件名
                    altername=ICliUtils.alternative_filename(filename, ++i);
                    targetFile=new File(customDownloadPath, altername);
                }
            }else {
                while (true) {
                    // Also ends the loop at once when the constructor already found a verified
                    // file.
                    if (downloadManStatus == DOWNMAN_FINISH) {
                        break;
                    }else {
                        if (targetFile.isFile()) {
                            //target文件存在且能够匹配hash
                            if (verifyTargetFile(targetFile, md5)) {
                                //如果真的存在了，也没必要下载了
                                downloadManStatus = DOWNMAN_FINISH;
                                LogMan.i(TAG, "Local file matches target, give up download job");
                            }else {
                                //target文件存在但其他文件的存在
                                LogMan.i(TAG, "Local file not match (probably some other existence), try another existence name");
                                altername=ICliUtils.alternative_filename(filename, ++i);
                                targetFile=new File(customDownloadPath, altername);
                            }
                        }else {
                            LogMan.i(TAG, "APK is not exists and full path is: " + targetFile.getAbsolutePath());
                            break;
                        }
                    }

                }
            }
            return altername;
        }

        /**
         * Hashes the whole file and compares it case-sensitively with target_md5, which must be
         * non-null. Any failure to open or read the file yields false instead of an exception.
         */
        private boolean verifyTargetFile(File file, String target_md5) {
            boolean matches = false;
            try {
                InputStream istream = new FileInputStream(file);
                String filemd5 = ICliUtils.streamMD5(istream, 0, -1);
                if (target_md5.equals(filemd5)) {
                    matches = true;
                    istream.close();
                } else {
                    istream.close();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                BugMan.AsyncReportException(this, e.getMessage(), e);
            }
            return matches;
        }

        public boolean setPauseState() {
            boolean pausetriggered = false;
            synchronized (workerLock) {
                if (downloadManStatus == DOWNMAN_RUNNING || downloadManStatus == DOWNMAN_PAUSE) {
                    if (downloadManStatus == DOWNMAN_RUNNING) {
                        pausetriggered = true;
                        downloadManStatus = DOWNMAN_PAUSE;
                    } else {
                        // Notifying before the status is written is harmless, because the waiting
                        // thread cannot re-check the status until this block releases the lock.
                        workerLock.notifyAll();
                        downloadManStatus = DOWNMAN_RUNNING;
                    }
                }
            }
            return pausetriggered;
        }

        public int getDownloadManStatus() {
            return this.downloadManStatus;
        }

        @Override
        public String getCurrentDownloadPath() {
            return this.targetFile.getAbsolutePath();
        }

        public void setCustomUserAgent(String ua) {
            user_agent = ua;
        }

        /**
         * Ignores null and duplicates, so adding the same listener twice gives it a single
         * callback.
         */
        public synchronized void setDownloadProgressListener(DownloadProgressListener listener) {
            if (listener != null && !listenerSet.contains(listener)) {
                listenerSet.add(listener);
            }
        }

        public List<DownloadProgressListener> getDownloadProgressListener() {
            return listenerSet;
        }

        public synchronized void removeListener(DownloadProgressListener listener) {
            //当标识为等待的时候移除；其他情况下只有listener的数量大于1才移除
            if (getDownloadManStatus() == DOWNMAN_PENDING || listenerSet.size() > 1) {
                listenerSet.remove(listener);
            }
        }

        /**
         * Unlike removeListener, removes the listener whatever the status and however many
         * listeners remain.
         */
        public void enforceRemoveListener(DownloadProgressListener listener) {
            if (listenerSet.size() > 0) {
                listenerSet.remove(listener);
            }
        }

        private synchronized void reportProgressChanged(String[] job_detail, long downloaded_bytes, long total) {
            for (int i = 0; i < listenerSet.size(); i++) {
                listenerSet.get(i).onProgressChanged(job_detail, downloaded_bytes, total);
            }
        }

        /**
         * The status is persisted before listeners run. Later calls are ignored until
         * startDownload resets the flag.
         */
        private synchronized void reportDownloadInterruptted(int interrupt_reason, String[] job_detail) {
            if (mFirstReportInterrupted) {
                DownloadDao.getInstance(mContext).updateStatus(mUrl, DownloadMan.DOWNMAN_INTERRUPT);
                if (mNotification != null) {
                    mNotification.interrupt();
                }
                for (int i = 0; i < listenerSet.size(); i++) {
                    listenerSet.get(i).onDownloadInterruptted(job_detail);
                }
                mFirstReportInterrupted=false;
            }
        }

        /**
         * Called on the download thread before each wait, so every wake-up while still paused
         * repeats this callback.
         */
        private void reportDownloadPause() {
            DownloadDao.getInstance(mContext).updateStatus(mUrl, DownloadMan.DOWNMAN_PAUSE);
            for (int i = 0; i < listenerSet.size(); i++) {
                listenerSet.get(i).onDownloadPause();
            }
        }

        private synchronized void reportDownloadQueue() {
            DownloadDao.getInstance(mContext).updateStatus(mUrl, DownloadMan.DOWNMAN_QUEUE);
            for (int i = 0; i < listenerSet.size(); i++) {
                listenerSet.get(i).onDownloadQueue();
            }
        }

        /**
         * Runs on the ticker thread, or on the pool thread when a resumed file turns out to be
         * already complete. It registers the job for install tracking, optionally starts
         * installation, persists the finished status under the URL in slot 2, notifies listeners,
         * and then detaches them through removeListener.
         */
        private synchronized void reportDownloadFinished(String[] job_detail) {
            if (job_detail == null || job_detail.length < 4) {
                return;
            }
            installing.addIfAbsent(this);
            if (mNotification != null) {
                mNotification.showFinishNotification(targetFile);
            }
            if (mIsAutoInstall) {
                InstallMan.build(mContext, targetFile).performInstallOrLaunch();
            }
            DownloadDao.getInstance(mContext).updateStatus(job_detail[2], DownloadMan.DOWNMAN_FINISH);
            // The copy keeps REPORT_READY_INSTALL out of the array passed to the other listeners.
            String[] specialJobDetail = Arrays.copyOf(job_detail, job_detail.length);
            specialJobDetail[3] = REPORT_READY_INSTALL;
            // Only the first listener gets the REPORT_READY_INSTALL tag. Every later listener gets
            // job_detail unchanged, so after a normal finish its fourth slot is null.
            boolean orderperform = true;
            List<DownloadProgressListener> list = new ArrayList<DownloadProgressListener>();
            for (int i = 0; i < listenerSet.size(); i++) {
                DownloadProgressListener listener = listenerSet.get(i);
                if (orderperform) {
                    listener.onDownloadFinished(specialJobDetail);
                    orderperform = false;
                } else {
                    listener.onDownloadFinished(job_detail);
                }
                list.add(listener);
            }
            // Goes through removeListener's rule, so a running or finished job keeps its last
            // listener attached for the later onTargetApkInstalled callback.
            for (int i = 0; i < list.size(); i++) {
                removeListener(list.get(i));
            }
        }

        private void saveDownloadEntity() {
            DownloadEntity entity = generateDownloadEntity();
            DownloadDao.getInstance(mContext).insertOrReplace(entity);
        }

        private DownloadEntity generateDownloadEntity() {
            DownloadEntity downloadEntity = new DownloadEntity();
            downloadEntity.status = downloadManStatus;
            downloadEntity.downloadUrl = mUrl;
            downloadEntity.storagePath = customDownloadPath;
            downloadEntity.fileName = mFilename;
            downloadEntity.md5 = filemd5;
            downloadEntity.packageName = mPagekageName;
            return downloadEntity;
        }

        public String getDownloadManURL() {
            return mUrl;
        }

        /**
         * Called from onPackageAdded on whatever thread delivers the package broadcast, not on a
         * download thread.
         */
        private synchronized void ReportTargetApkInstalled(String[] job_detail) {
            for (int i = 0; i < listenerSet.size(); i++) {
                listenerSet.get(i).onTargetApkInstalled(job_detail);
            }
        }

        /**
         * The status is set before anything else so that the read loop and the ticker both see the
         * interrupt. notifyAll wakes a paused loop, which then re-checks the status and leaves its
         * wait.
         */
        public void abort(boolean mayInterruptIfRunning) {
            //不管怎样，退出标记是必须要有的。
            downloadManStatus = DOWNMAN_INTERRUPT;
            LogMan.i(TAG, "requesting interrupt");
            synchronized (workerLock) {
                workerLock.notifyAll();
            }
            if (mFuture != null) {
                // cancel returns false when the task has already completed or been cancelled. In
                // that case the map entry is left for Run's final removal step.
                boolean res = mFuture.cancel(mayInterruptIfRunning);
                if(res){
                    jobber.remove(mUrl);
                }
            } else {
                jobber.remove(mUrl);
            }
        }

        /**
         * Acts only from DOWNMAN_PENDING, so repeated calls submit the job once. A finished or
         * interrupted job is never restarted, and a fresh builder call after it leaves the map
         * creates a new instance.
         */
        public void startDownload() {
            try {
                if (downloadManStatus == DOWNMAN_PENDING) {
                    downloadManStatus = DOWNMAN_QUEUE;
                    reportDownloadQueue();
                    resetLastStatus();
                    if (mNotification != null) {
                        mNotification.createAndShowNotification();
                    }
                    mFuture=mThreadPoolExecutor.submit(this);
                }
            } catch (Exception e) {
                e.printStackTrace();
                BugMan.AsyncReportException(this, e);
            }
        }

        private void resetLastStatus(){
            mFirstReportInterrupted=true;
        }

        /**
         * Under one SDK flag and one host package, a confirmation dialog decides whether
         * startDownload runs. Because the dialog is shown, this must be called on the UI thread
         * with an Activity-capable context. Cancelling leaves the job pending.
         */
        @Override
        public void startDownload(Context context, String name) {
            if(SDKFlag.hasFlag("HUAWEI_PRE_INSTALL") && context != null && "com.norvarel.qukan".equals(context.getPackageName()))
            {
                if(TextUtils.isEmpty(name)) {
                    name = "该应用";
                }
                new AlertDialog.Builder(context)
                        .setTitle("应用下载提醒")
                        .setMessage("确定要下载" + name + "吗？（移动网络环境下，下载将会产生数据流量）")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startDownload();
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }
            else
            {
                startDownload();
            }
        }

        //真正开始的运行的地方
        public void Run() {
            // A job aborted before the pool reached it has already left the QUEUE state, so it is
            // skipped here.
            if (downloadManStatus == DOWNMAN_QUEUE) {
                downloadManStatus = DOWNMAN_RUNNING;
                DownloadDao.getInstance(mContext).updateStatus(mUrl, downloadManStatus);
                // Slot 3 starts as null and is filled with error details only on an interrupt.
                String[] detail = new String[]{mFilename, targetFile.getAbsolutePath(), mUrl, null};
                HttpURLConnection totalConn=null;
                InputStream nistream = null;
                RandomAccessFile savedFile = null;
                try {
                    downloadedBytes = 0;
                    if (mIsSupportDownloadKeep) {
                        if(targetFile!=null&&targetFile.exists()) {
                            // Resumes from however many bytes a previous run left on disk.
                            downloadedBytes = targetFile.length();
                        }
                        totalConn= NetUtils.createStraightURLConnection(new URL(mUrl), new ICliUtils.MapFactory<String, String>().append(
                                "Accept-Encoding", "none").getMap());
                        // Probe request for the full length. For example, 5,000,000 bytes on disk
                        // with a Content-Length of 5,000,000 and a matching or absent md5 finishes
                        // without downloading. This early return skips the ticker, and the finally
                        // block still closes the probe.
                        if (totalConn != null) {
                            //说明下载过，实质文件大小相同
                            if (downloadedBytes == totalConn.getContentLength()
                                    && (TextUtils.isEmpty(filemd5) || filemd5.equals(ICliUtils.getFileMD5(targetFile)))) {
                                downloadManStatus=DOWNMAN_FINISH;
                                reportDownloadFinished(detail);
                                return;
                            }
                        } else {
                            throw new IOException("Failed to create connection!");
                        }
                    }
                    // Without download-keep the offset is 0, so the whole body is requested. With
                    // 1,048,576 bytes on disk the header reads bytes=1048576-.
                    URLConnection conn = NetUtils.createStraightURLConnection(new URL(mUrl), new ICliUtils.MapFactory<String, String>().append("Accept-Encoding", "none").append(
                            "RANGE", "bytes=" + downloadedBytes + "-").getMap());
                    if (conn == null) {
                        throw new DownloadManException("Failed to create connection! original url=\"" + mUrl + "\"");
                    }
                    nistream = conn.getInputStream();
                    //当执行download完毕一次，总数量没啦。
                    totalBytes =totalConn!=null?totalConn.getContentLength(): conn.getContentLength();
                    buf = new byte[1024 * 40];
                    // Mode "rw" does not truncate, and the seek places new bytes right after the
                    // resumed prefix.
                    savedFile = new RandomAccessFile(targetFile, "rw");
                    savedFile.seek(downloadedBytes);
                    // The ticker delivers the finish or interrupt callbacks off the download
                    // thread. It keeps polling while paused and stops only after reporting one of
                    // those two states.
                    new Thread(new Runnable() {
                        public void run() {
                            Runnable staticjob;
                            while (true) {
                                long current_time = System.currentTimeMillis();
                                if (queue != null) {
                                    while ((staticjob = queue.poll()) != null) {
                                        staticjob.run();
                                    }
                                }
                                current_time = System.currentTimeMillis() - current_time;
                                if (downloadManStatus == DOWNMAN_FINISH) {
                                    reportDownloadFinished(detail);
                                    LogMan.d(TAG, "Ticker performing stop");
                                    break;
                                } else {
                                    if (downloadManStatus == DownloadMan.DOWNMAN_INTERRUPT) {
                                        detail[3] = getLastError();
                                        reportDownloadInterruptted(0, detail);
                                        LogMan.i(TAG, "Interrupt accept.");
                                        break;
                                    }
                                }
                                // Sleeps out the rest of the one-second tick. For example, 300 ms
                                // spent draining the queue leaves 700 ms, and anything over a
                                // second leaves 0.
                                long sleep_time = 1000L - current_time <= 0 ? 0 : 1000L - current_time;
                                try {
                                    Thread.sleep(sleep_time);
                                } catch (InterruptedException e) {
                                    // An interrupted sleep turns into a job interrupt, which the
                                    // next loop pass reports.
                                    downloadManStatus = DownloadMan.DOWNMAN_INTERRUPT;
                                    e.printStackTrace();
                                }
                            }
                            LogMan.d(TAG, "Ticker exit");
                        }
                    }).start();
                    int read;
                    // Starting percentage for resumed downloads. For example, 2,500,000 of
                    // 10,000,000 bytes gives 25, so the first report comes at 26.
                    int progress = (int) ((float) downloadedBytes / totalBytes * 100);
                    reading:
                    while ((read = nistream.read(buf)) > -1) {
                        // The status is checked after each read. On an interrupt the chunk just
                        // read is dropped, while after a pause ends that chunk is still written.
                        switch (downloadManStatus) {
                            case DOWNMAN_INTERRUPT:
                                break reading;
                            case DOWNMAN_PAUSE: {
                                try {
                                    // The outer loop guards against spurious wake-ups. The check
                                    // under the lock means a resume that lands between the loop
                                    // test and wait() is not missed.
                                    while (downloadManStatus == DOWNMAN_PAUSE) {
                                        reportDownloadPause();
                                        synchronized (workerLock) {
                                            if (downloadManStatus == DOWNMAN_PAUSE) {
                                                workerLock.wait();
                                            }
                                        }
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        }
                        savedFile.write(buf, 0, read);
                        downloadedBytes += read;
                        // For example, with 10,000,000 total bytes, one 40,960-byte chunk is still
                        // 0%, and the first report comes once 100,000 bytes are written.
                        int curProgress = (int) ((float) downloadedBytes / (float) totalBytes * 100);
                        if (curProgress > progress) {
                            // 只有curProgress>progress的情况下才发送消息，减少发送消息的次数
                            progress = curProgress;
                            reportProgressChanged(detail, downloadedBytes, totalBytes);
                            if (mNotification != null) {
                                mNotification.updateProgressNotification(progress);
                            }
                        }
                    }
                    // Verifies the complete file. On a mismatch the job is marked interrupted with
                    // the hijack tag and the file is deleted, so a resume never builds on bad
                    // bytes.
                    if (downloadManStatus != DOWNMAN_INTERRUPT && !TextUtils.isEmpty(filemd5) && !filemd5.equals(ICliUtils.getFileMD5(targetFile))) {
                        LogMan.e(TAG, "file doesn't match the target");
                        setLastError(DownloadMan.REPORT_DOWNLOAD_DOWN_HIJACK);
                        downloadManStatus = DOWNMAN_INTERRUPT;
                        if (targetFile.exists()) {
                            targetFile.delete();
                        }
                    }
                    nistream.close();
                    savedFile.close();
                    // DOWNMAN_FINISH is published only after verification, since the ticker
                    // reports success as soon as it sees it.
                    if (downloadManStatus != DOWNMAN_INTERRUPT) {
                        downloadManStatus = DOWNMAN_FINISH;
                    }
                } catch (Exception e) {
                    // Exceptions thrown before the ticker starts are reported here directly. If
                    // the ticker is running, the first-report flag keeps the interrupt from being
                    // reported twice.
                    downloadManStatus = DownloadMan.DOWNMAN_INTERRUPT;
                    try {
                        String errmsg = e.getMessage();
                        String errclass = e.getClass().getName();
                        detail[3] = new JSONArray().put(errmsg).put(errclass).toString();
                        reportDownloadInterruptted(0, detail);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    LogMan.e(TAG, "ERROR: Failed to download file \"" + mFilename + "\" with URL=\"" + mUrl + "\"");
                    e.printStackTrace();
                    BugMan.AsyncReportException(this, e.getMessage(), e);
                } finally {
                    buf = null;
                    downloadedBytes = 0;
                    ICliUtils.IOUtil.close(nistream, savedFile);
                    if (totalConn != null) {
                        totalConn.disconnect();
                    }
                }
                // Without download-keep a partial file is useless, so it is deleted. With
                // download-keep it stays on disk for the next run to resume from.
                if (!mIsSupportDownloadKeep) {
                    if (downloadManStatus == DownloadMan.DOWNMAN_INTERRUPT) {
                        if (targetFile != null && targetFile.exists()) {
                            LogMan.e(TAG, "Download interrupt. deleting files");
                            targetFile.delete();
                        }
                    }
                }
                //最后解除引用（若已被中止后重建的任务取代，则保留新任务）
                jobber.values().remove(this);
            } else {
                // Reached when the status has moved off DOWNMAN_QUEUE before the task ran, for
                // example after abort.
                LogMan.e(TAG, "job expired, give up.");
            }
        }


        /**
         * The byte counts here are zero unless Run is in progress, because Run resets
         * downloadedBytes when it ends.
         */
        public String toString() {
            return "DownloadMan URL=\"" + mUrl + "\" TARGET=\"" + targetFile.getAbsolutePath() + "\" DOWNLOADED=" + String.valueOf(downloadedBytes) + " bytes TOTAL=" + String.valueOf(totalBytes) + " bytes";
        }
    }

}
