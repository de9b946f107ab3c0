/*
 * Rows are read and written through one shared helper: queryByDownloadUrl copies a row into a
 * DownloadEntity, insertOrReplace writes a whole entity, and updateStatus changes just the status
 * column of a row that already exists.
 */
package com.elvenor.advlib.__remote__.framework.DownloadManUtils.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elvenor.advlib.__remote__.framework.DownloadManUtils.DownloadEntity;

/**
 * The downloads DownloadMan knows of, one row per URL, in SQLite.
 */
public class DownloadDao extends SQLiteOpenHelper {
    private static final String TABLE = "download";
    /**
     * Shared by every caller and built from the application context, so no Activity is held by it.
     */
    private static DownloadDao sInstance;

    private DownloadDao(Context context) {
        super(context, "advlib_download.db", null, 1);
    }

    /**
     * Synchronized so two threads making the first call cannot build two helpers on the same
     * database file.
     */
    public static synchronized DownloadDao getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DownloadDao(context.getApplicationContext());
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // download_url as primary key is what makes insertOrReplace overwrite the row for a URL
        // instead of adding a second one.
        db.execSQL("CREATE TABLE " + TABLE + " (download_url TEXT PRIMARY KEY, status INTEGER, storage_path TEXT,"
                + " file_name TEXT, md5 TEXT, package_name TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The row of the URL, or null.
     */
    public DownloadEntity queryByDownloadUrl(String url) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT status, storage_path, file_name, md5, package_name FROM "
                + TABLE + " WHERE download_url=?", new String[]{url});
        // The finally closes the cursor on both the empty path and the found path.
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            DownloadEntity entity = new DownloadEntity();
            entity.downloadUrl = url;
            entity.status = cursor.getInt(0);
            entity.storagePath = cursor.getString(1);
            entity.fileName = cursor.getString(2);
            entity.md5 = cursor.getString(3);
            entity.packageName = cursor.getString(4);
            return entity;
        } finally {
            cursor.close();
        }
    }

    /**
     * Only changes an existing row; for an unknown URL nothing is written and no row is created.
     */
    public void updateStatus(String url, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        getWritableDatabase().update(TABLE, values, "download_url=?", new String[]{url});
    }

    public void insertOrReplace(DownloadEntity entity) {
        ContentValues values = new ContentValues();
        values.put("download_url", entity.downloadUrl);
        values.put("status", entity.status);
        values.put("storage_path", entity.storagePath);
        values.put("file_name", entity.fileName);
        values.put("md5", entity.md5);
        values.put("package_name", entity.packageName);
        // CONFLICT_REPLACE removes the old row with the same URL and inserts this one, so every
        // column comes from the entity, nulls included.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
