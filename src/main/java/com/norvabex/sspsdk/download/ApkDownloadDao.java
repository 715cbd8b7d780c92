/*
 * Reads and writes download records in table A of the SDK database, one row per download key,
 * converting between rows and ApkDownloadConfig. Each query or update method fetches the shared
 * DatabaseHelper and its database, returns an empty result when either is null, and runs one SQL
 * statement. Any exception from that statement is logged rather than thrown, and dbHelper.release
 * runs in finally, so to callers a failed call looks the same as a missing record. The singleton
 * holds no data itself; all records live in the database.
 */
package com.norvabex.sspsdk.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norvabex.sspsdk.ad.db.DatabaseHelper;
import com.norvabex.sspsdk.util.Logger2;

import java.util.ArrayList;
import java.util.List;

/**
 * 对下载配置文件进行各种操作
 **/
public class ApkDownloadDao {
    @SuppressLint("StaticFieldLeak")
    private static volatile ApkDownloadDao instance;

    /**
     * Double-checked locking on the volatile field creates the instance at most once, even when
     * several threads call this at the same time.
     */
    public static ApkDownloadDao getInstance(Context context) {
        if (instance == null) {
            synchronized (ApkDownloadDao.class) {
                if (instance == null) {
                    instance = new ApkDownloadDao();
                }
            }
        }
        return instance;
    }

    /**
     * Matches the key against column c, which holds the download key, or column h, which holds the
     * package name, so a package name also finds its row; only the first matching row is used.
     * Column j, written from getFileSize, goes back in through setDownloadLength, which the config
     * constructor turns into fileSize. Returns null when nothing matches or the query fails.
     */
    @Nullable
    public ApkDownloadConfig findByKey(String downloadKey) {
        DatabaseHelper dbHelper = DatabaseHelper.getInstance();
        if (dbHelper == null) {
            return null;
        }

        SQLiteDatabase database = dbHelper.getDatabase();
        if (database == null) {
            return null;
        }

        ApkDownloadConfig config = null;
        try {
            Cursor cursor = database.rawQuery("select * from A where c=? or h=?",
                    new String[] {downloadKey, downloadKey});
            if (cursor.moveToFirst()) {
                config = new ApkDownloadConfig.ApkDownloadConfigBuilder()
                        .setDownloadKey(cursor.getString(cursor.getColumnIndex("c")))
                        .setAppName(cursor.getString(cursor.getColumnIndex("b")))
                        .setAppIcon(cursor.getString(cursor.getColumnIndex("d")))
                        .setDownloadUrl(cursor.getString(cursor.getColumnIndex("a")))
                        .setFileName(cursor.getString(cursor.getColumnIndex("g")))
                        .setStatus(cursor.getInt((cursor.getColumnIndex("f"))))
                        .setExtraJson(cursor.getString((cursor.getColumnIndex("e"))))
                        .setDownloadLength(cursor.getInt(
                                (cursor.getColumnIndex("j"))))
                        .setApkName(cursor.getString(cursor.getColumnIndex("h")))
                        .setRealDownloadType(cursor.getInt(
                                (cursor.getColumnIndex("k"))))
                        .setDbEventType(cursor.getInt(cursor.getColumnIndex(
                                "i")))
                        .build();
                config.toDebugString();
            }

            cursor.close();
        } catch (Exception e) {
            Logger2.log("ssp_sdk", "ssp_downloader", e);
        } finally {
            dbHelper.release();
        }

        return config;
    }

    /**
     * Uses the same column mapping as findByKey, with one config per row. Rows read before an
     * exception stay in the list, so a failure can return a partial list rather than an empty one.
     */
    @NonNull
    public List<ApkDownloadConfig> queryAll() {
        List<ApkDownloadConfig> list = new ArrayList<>();

        DatabaseHelper dbHelper = DatabaseHelper.getInstance();
        if (dbHelper == null) {
            return list;
        }

        SQLiteDatabase database = dbHelper.getDatabase();
        if (database == null) {
            return list;
        }

        try {
            Cursor cursor = database.rawQuery("select * from A", null);
            while (cursor.moveToNext()) {
                ApkDownloadConfig config = new ApkDownloadConfig.ApkDownloadConfigBuilder()
                        .setDownloadKey(cursor.getString(cursor.getColumnIndex("c")))
                        .setAppName(cursor.getString(cursor.getColumnIndex("b")))
                        .setAppIcon(cursor.getString(cursor.getColumnIndex("d")))
                        .setDownloadUrl(cursor.getString(cursor.getColumnIndex("a")))
                        .setFileName(cursor.getString(cursor.getColumnIndex("g")))
                        .setStatus(cursor.getInt(cursor.getColumnIndex("f")))
                        .setExtraJson(cursor.getString((cursor.getColumnIndex("e"))))
                        .setDownloadLength(cursor.getInt(
                                (cursor.getColumnIndex("j"))))
                        .setApkName(cursor.getString(cursor.getColumnIndex("h")))
                        .setRealDownloadType(cursor.getInt(
                                (cursor.getColumnIndex("k"))))
                        .setDbEventType(cursor.getInt(cursor.getColumnIndex(
                                "i")))
                        .build();
                list.add(config);
                config.toDebugString();
            }

            cursor.close();
        } catch (Exception e) {
            Logger2.log("ssp_sdk", "ssp_downloader", e);
        } finally {
            dbHelper.release();
        }

        return list;
    }

    /**
     * Rewrites the row whose column c equals getDownloadKey, which may derive and cache the key at
     * this point if the config had none. The url and file name are not in the update, so they keep
     * their values from the insert. If no row has that key, nothing changes and no error is
     * raised.
     */
    public void updateConfig(ApkDownloadConfig config) {
        DatabaseHelper dbHelper = DatabaseHelper.getInstance();
        if (dbHelper == null) {
            return;
        }

        SQLiteDatabase database = dbHelper.getDatabase();
        if (database == null) {
            return;
        }

        try {
            config.toDebugString();
            database.execSQL("update A set b=?, d=?, f=?, j=?,e=?,h=?,k=?,i=? where c=?",
                    new Object[] {
                            config.getAppName(),
                            config.getAppIcon(),
                            config.getStatus(),
                            config.getFileSize(),
                            config.getExtraJson(),
                            config.getApkName(),
                            config.getRealDownloadType(),
                            config.getDbEventType(),
                            config.getDownloadKey()
                    });
        } catch (Exception e) {
            Logger2.log("ssp_sdk", "ssp_downloader", e);
        } finally {
            dbHelper.release();
        }
    }

    /**
     * Writes a new row with all eleven columns, putting getFileSize in column j; getDownloadKey
     * and getFileName may derive and cache their values during this call. Any error, such as a
     * constraint failure, is only logged.
     */
    public void insertConfig(ApkDownloadConfig config) {
        DatabaseHelper dbHelper = DatabaseHelper.getInstance();
        if (dbHelper == null) {
            return;
        }

        SQLiteDatabase database = dbHelper.getDatabase();
        if (database == null) {
            return;
        }

        config.toDebugString();

        try {
            database.execSQL("insert into A (c,a, b,d,f,e,j,h,g,k,i)"
                            + " values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    new Object[] {
                            config.getDownloadKey(),
                            config.getDownloadUrl(),
                            config.getAppName(),
                            config.getAppIcon(),
                            config.getStatus(),
                            config.getExtraJson(),
                            config.getFileSize(),
                            config.getApkName(),
                            config.getFileName(),
                            config.getRealDownloadType(),
                            config.getDbEventType()
                    });
        } catch (Exception e) {
            Logger2.log("ssp_sdk", "ssp_downloader", e);
        } finally {
            dbHelper.release();
        }
    }

    /**
     * Matches column c only, not the package-name column h that findByKey also checks.
     */
    public void deleteByKey(String downloadKey) {
        DatabaseHelper dbHelper = DatabaseHelper.getInstance();
        if (dbHelper == null) {
            return;
        }

        SQLiteDatabase database = dbHelper.getDatabase();
        if (database == null) {
            return;
        }

        try {
            database.execSQL(
                    "delete from A where c=?", new String[] {downloadKey});
        } catch (Exception e) {
            Logger2.log("ssp_sdk", "ssp_downloader", e);
        } finally {
            dbHelper.release();
        }
    }

    /**
     * Private, so getInstance is the only way to obtain the DAO.
     */
    private ApkDownloadDao() {
    }
}
