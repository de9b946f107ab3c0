package com.elvenor.advlib.__remote__.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.elvenor.advlib.__remote__.core.bugman.BugMan;
import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the whole SDK.
 */
public final class ICliUtils {

    private ICliUtils() {
    }

    /**
     * Fluent builder of an insertion-ordered, mutable map.
     */
    public static class MapFactory<K, V> {
        private final Map<K, V> map = new LinkedHashMap<K, V>();

        public MapFactory<K, V> append(K key, V value) {
            map.put(key, value);
            return this;
        }

        public MapFactory<K, V> append(Map<K, V> entries) {
            if (entries != null) {
                map.putAll(entries);
            }
            return this;
        }

        public Map<K, V> getMap() {
            return map;
        }
    }

    public static class ContainerUtils {
        public static boolean isEmptyMap(Map<?, ?> map) {
            return map == null || map.isEmpty();
        }

        public static boolean isEmptyArray(Object[] array) {
            return array == null || array.length == 0;
        }

        public static boolean isEmptyCollection(java.util.Collection<?> collection) {
            return collection == null || collection.isEmpty();
        }
    }

    public static class SafeUnbox {
        public static int Int(Integer value) {
            return value == null ? 0 : value;
        }
    }

    /**
     * Holds the application context; set once by LibInit.init.
     */
    public static class ContextUtil {
        private static Context appContext;

        public static void setAppContext(Context context) {
            appContext = context.getApplicationContext();
        }

        public static Context getAppContext() {
            return appContext;
        }
    }

    /**
     * A Runnable whose work, Run(), can't take its thread down: what it throws is reported.
     */
    public static abstract class SafeRunnable implements Runnable {

        public abstract void Run();

        @Override
        public final void run() {
            try {
                Run();
            } catch (Throwable t) {
                BugMan.AsyncReportException(this, t);
            }
        }
    }

    public static class IOUtil {
        public static void close(Closeable... closeables) {
            for (Closeable closeable : closeables) {
                try {
                    if (closeable != null) {
                        closeable.close();
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    public static class HTTPUtils {
        public static boolean isValidUrl(String url) {
            Uri uri = url == null ? null : Uri.parse(url);
            return uri != null && ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
                    && uri.getHost() != null && !uri.getHost().isEmpty();
        }

        /**
         * A file name for a download: the content disposition's, else the URL's last path segment,
         * else defaultName; with ".extension" added when it doesn't end so.
         */
        public static String guessFileName(String url, String contentDisposition, String mimeType, String defaultName, String extension) {
            Matcher m = Pattern.compile("filename=\"?([^\";]+)").matcher(String.valueOf(contentDisposition));
            String name = m.find() ? m.group(1) : Uri.parse(url).getLastPathSegment();
            if (TextUtils.isEmpty(name)) {
                name = defaultName;
            }
            name = name.substring(name.lastIndexOf('/') + 1);
            return name.endsWith("." + extension) ? name : name + "." + extension;
        }
    }

    public static class APKUtils {
        /**
         * The package name an APK file declares, or "" when it can't be read.
         */
        public static String getPackageName(Context context, String apkPath) {
            try {
                PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
                return info == null ? "" : info.packageName;
            } catch (Exception e) {
                return "";
            }
        }

        /** Whether url is a page of the ChiTu site builder, which carries its own trace script. */
        public static boolean isChiTu(String url) {
            String host = Uri.parse(url).getHost();
            return host != null && host.contains("chitu");
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * Lowercase hex MD5 of len bytes of the array from off.
     */
    public static String byteMD5(byte[] bytes, int off, int len) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(bytes, off, len);
            return hex(md.digest());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Lowercase hex MD5 of the stream from off, len bytes or to its end when len is -1. The stream
     * stays open. "" on error.
     */
    public static String streamMD5(InputStream in, long off, long len) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            for (long skipped = 0; skipped < off; ) {
                skipped += in.skip(off - skipped);
            }
            byte[] buffer = new byte[8192];
            long left = len < 0 ? Long.MAX_VALUE : len;
            for (int n; left > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0; left -= n) {
                md.update(buffer, 0, n);
            }
            return hex(md.digest());
        } catch (Exception e) {
            return "";
        }
    }

    public static String getFileMD5(File file) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            return streamMD5(in, 0, -1);
        } catch (Exception e) {
            return "";
        } finally {
            IOUtil.close(in);
        }
    }

    /**
     * The i-th other name for a file: "a.apk" becomes "a(1).apk".
     */
    public static String alternative_filename(String name, int i) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) + "(" + i + ")" + name.substring(dot) : name + "(" + i + ")";
    }

    /**
     * Opens the installed app packageName at its launch activity; false when it has none.
     */
    public static boolean startActivity(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return false;
        }
        try {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static class DateUtils {
        /**
         * Whether the time (ms since the epoch) falls on today's date in the device's time zone.
         */
        public static boolean isToday(long time) {
            java.util.Calendar now = java.util.Calendar.getInstance();
            java.util.Calendar then = java.util.Calendar.getInstance();
            then.setTimeInMillis(time);
            return now.get(java.util.Calendar.YEAR) == then.get(java.util.Calendar.YEAR)
                    && now.get(java.util.Calendar.DAY_OF_YEAR) == then.get(java.util.Calendar.DAY_OF_YEAR);
        }

        /** Whether the time (ms since the epoch; 0 = never) lies within the last days days. */
        public static boolean isWithInDays(long time, int days) {
            return time > 0 && System.currentTimeMillis() - time < days * 24L * 3600 * 1000;
        }
    }

    /**
     * Native jumps of aiclkdp:// links: aiclkdp://&lt;any&gt;?url=&lt;encoded deep link&gt; opens the
     * deep link. false when the link carries none or it can't be opened.
     */
    public static class MagicJumper {
        public static boolean aiclkdpHandle(Context context, String url, AdsObject ad) {
            try {
                String target = Uri.parse(url).getQueryParameter("url");
                if (TextUtils.isEmpty(target)) {
                    return false;
                }
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    public static class IdiotBrandChecker {
        public static boolean isOppo() {
            return "oppo".equalsIgnoreCase(Build.MANUFACTURER) || "oppo".equalsIgnoreCase(Build.BRAND);
        }
    }

    public static class PixelUtils {
        public static int dp2px(Context context, float dp) {
            return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
        }
    }
}
