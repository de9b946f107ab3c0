package com.elvenor.advlib.__remote__;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.elvenor.advlib.__remote__.__bootstrap__.LibInit;
import com.elvenor.advlib.__remote__.core.coreutils.netutils.NetUtils;
import com.elvenor.advlib.__remote__.framework.DownloadMan;
import com.elvenor.advlib.__remote__.framework.DownloadManUtils.db.DownloadDao;
import com.elvenor.stubs.StandInServer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the SDK as a host app does, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    protected StandInServer server;
    protected Application app;

    @Before
    public void startSdk() throws Exception {
        server = StandInServer.start(new File("stubs/www"));
        server.clearRequests();
        app = RuntimeEnvironment.getApplication();
        LibInit.init(app);
    }

    /** Forgets the downloads of earlier tests: their store and their jobs. */
    protected static void freshDownloads() throws Exception {
        Field dao = DownloadDao.class.getDeclaredField("sInstance");
        dao.setAccessible(true);
        if (dao.get(null) != null) {
            ((DownloadDao) dao.get(null)).close();
        }
        dao.set(null, null);
        Field jobber = DownloadMan.class.getDeclaredField("jobber");
        jobber.setAccessible(true);
        ((Map<?, ?>) jobber.get(null)).clear();
    }

    /** The stand-in's demo APK (com.example.demoapp) as an installed app with a launcher activity. */
    protected void installDemoApp() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.demoapp");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.demoapp";
        info.activityInfo.name = "com.example.demoapp.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, info);
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Runs the main looper until every request handed to NetUtils has been answered. */
    protected void settle() throws Exception {
        Field worker = NetUtils.class.getDeclaredField("worker");
        worker.setAccessible(true);
        final ThreadPoolExecutor pool = (ThreadPoolExecutor) worker.get(null);
        waitFor(() -> pool.getCompletedTaskCount() == pool.getTaskCount());
    }

    /** The answered requests to host and path, once at least one is there. */
    protected List<StandInServer.Request> answered(final String host, final String path) throws Exception {
        waitFor(() -> {
            List<StandInServer.Request> list = server.requests(host, path);
            return !list.isEmpty() && list.get(list.size() - 1).status > 0;
        });
        return server.requests(host, path);
    }
}
