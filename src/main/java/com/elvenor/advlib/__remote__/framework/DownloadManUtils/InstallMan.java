package com.elvenor.advlib.__remote__.framework.DownloadManUtils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.elvenor.advlib.__remote__.core.ICliUtils;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Opens a downloaded APK: launches its app when that package is installed, else starts the
 * system installer on the file.
 */
public class InstallMan {
    private static final String APK_MIME = "application/vnd.android.package-archive";
    private final Context mContext;
    private final File mApk;

    private InstallMan(Context context, File apk) {
        mContext = context;
        mApk = apk;
    }

    public static InstallMan build(Context context, File apk) {
        return new InstallMan(context.getApplicationContext(), apk);
    }

    /**
     * The launch intent of the APK's app when installed, else the installer's (a content:// Uri of
     * ApkProvider from API 24 on, where file:// Uris may not leave the app).
     */
    public Intent getIntent() {
        String pkg = ICliUtils.APKUtils.getPackageName(mContext, mApk.getAbsolutePath());
        Intent intent = TextUtils.isEmpty(pkg) ? null : mContext.getPackageManager().getLaunchIntentForPackage(pkg);
        if (intent == null) {
            Uri uri = Build.VERSION.SDK_INT < 24 ? Uri.fromFile(mApk)
                    : new Uri.Builder().scheme("content").authority(mContext.getPackageName() + ".advlib.apk").path(mApk.getAbsolutePath()).build();
            intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, APK_MIME).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        return intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    public void performInstallOrLaunch() {
        mContext.startActivity(getIntent());
    }

    /**
     * Lets the installer read the APK whose path the Uri holds (declared in the manifest with
     * authority "${applicationId}.advlib.apk", not exported, read by Uri grants only).
     */
    public static class ApkProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return APK_MIME;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
