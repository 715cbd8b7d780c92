/*
 * Stores VideoModel rows in one SQLite table inside the app's private databases directory. The
 * constructor prepares the file, builds the insert and select strings for the given table name and
 * creates the table if it is missing; ready records whether that worked. When ready is false,
 * every later call does nothing and queries return an empty array. Each operation opens its own
 * handle through openReadable or openWritable and closes it when done, writes run in a
 * transaction, and query results are ordered newest createdAt first.
 */
package videoshare;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.Logger2;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A cache based on SQLite database. Supports CRUD on table.
 *
 */
class VideoDatabase {
    /**
     * Fair mode hands the lock to waiting threads in arrival order.
     */
    private final ReadWriteLock rwLock = new ReentrantReadWriteLock(true);
    private final Lock readLock = rwLock.readLock();
    private final Lock writeLock = rwLock.writeLock();

    private final File dbFile;
    private final String insertSql;
    private final String selectSql;
    private final String orderBy;
    private final String table;
    /**
     * False when the table could not be created or confirmed during construction.
     */
    private final boolean ready;

    VideoDatabase(String dbName, String tableName) {
        this.dbFile = prepareDbFile(dbName);
        if (this.dbFile == null) {
            // A file that is missing and cannot be created aborts construction, unlike table
            // errors, which only clear ready.
            throw new SQLException("Create database failed!");
        }

        this.table = tableName;
        // OR IGNORE drops a row whose key already exists. Keys are createdAt milliseconds, so of
        // two models made in the same millisecond only the first is kept. The ten placeholders
        // follow the column order of createTableSql, which toSqlArgs must match.
        insertSql =
                "INSERT OR IGNORE INTO "
                        + this.table
                        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        selectSql = "SELECT * FROM " + this.table;
        orderBy = "ORDER BY createdAt DESC";

        boolean tableAvailable = false;
        try {
            tableAvailable = createTableIfAbsent();
        } catch (SQLException e) {
            e.printStackTrace();
            Logger2.info("Init database error: " + e.getMessage());
        }
        ready = tableAvailable;
    }

    private String createTableSql() {
        return "CREATE TABLE "
                + table
                + " ("
                + "key VARCHAR(32) PRIMARY KEY, "
                + "type INTEGER, "
                + "uid VARCHAR(32), "
                + "mp4 VARCHAR(128), "
                + "duration INTEGER, "
                + "thumbnail VARCHAR(128), "
                + "createdAt INTEGER, "
                + "updatedAt INTEGER, "
                + "published INTEGER, "
                + "origin VARCHAR(32)"
                + ")";
    }

    private SQLiteDatabase openReadable() {
        readLock.lock();

        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        } catch (SQLException e) {
            e.printStackTrace();
            Logger2.error("Open database error: %s", e.getMessage());
        } finally {
            readLock.unlock();
        }

        return db;
    }

    /**
     * Returns null if the directory or the empty file cannot be made; an existing file is reused.
     */
    private File prepareDbFile(String name) {
        File targetDir = AppContext.getContext().getDir("databases", Context.MODE_PRIVATE);

        if (!targetDir.exists()) {
            if (!targetDir.mkdirs()) {
                return null;
            }
        }

        // An empty file is a valid starting point, since SQLite fills it on first open.
        File file = new File(targetDir.getAbsoluteFile() + File.separator + name);
        if (!file.exists()) {
            try {
                if (!file.createNewFile()) {
                    file = null;
                }
            } catch (IOException e) {
                Logger2.info(e.getMessage());
                file = null;
            }
        }

        return file;
    }

    private SQLiteDatabase openWritable() {
        writeLock.lock();

        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        } catch (SQLException e) {
            e.printStackTrace();
            Logger2.error("Open database error: %s", e.getMessage());
        } finally {
            writeLock.unlock();
        }

        return db;
    }

    /**
     * Looks the table up in sqlite_master and creates it when no row comes back or the cursor is
     * null. Returns true only when an open, writable handle was obtained.
     */
    private boolean createTableIfAbsent() {
        boolean result = false;
        SQLiteDatabase db = openWritable();
        if (db != null && db.isOpen() && !db.isReadOnly()) {
            String sql =
                    "SELECT DISTINCT tbl_name from sqlite_master WHERE tbl_name = '" + table + "'";
            Cursor cursor = db.rawQuery(sql, null);
            String createTable = createTableSql();
            if (cursor != null) {
                if (cursor.getCount() <= 0) {
                    db.execSQL(createTable);
                }
                cursor.close();
            } else {
                db.execSQL(createTable);
            }
            db.close();
            result = true;
        }

        return result;
    }

    private VideoModel[] queryModels(String where, String... args) {
        VideoModel[] models = new VideoModel[0];

        SQLiteDatabase db = openReadable();
        if (ready && db != null && db.isOpen()) {
            // An empty where gives SELECT * FROM op_video followed by ORDER BY createdAt DESC for
            // VideoCache's table, so every row comes back.
            String sql = selectSql + " " + where + " " + orderBy;
            // rawQuery gets null, not an empty array, when there are no arguments to bind.
            Cursor cursor = db.rawQuery(sql, args.length > 0 ? args : null);

            Logger2.debug("Query Model: %s", sql);
            if (cursor != null) {
                // The array is sized from the row count and filled in cursor order.
                models = new VideoModel[cursor.getCount()];
                int index = 0;
                while (cursor.moveToNext()) {
                    models[index] = VideoModel.fromCursor(cursor);
                    index++;
                }
                cursor.close();
            }

            db.close();
        }

        return models;
    }

    void deleteByKey(String key) {
        SQLiteDatabase db = openWritable();
        if (ready && db != null && db.isOpen()) {
            // The delete is committed only if setTransactionSuccessful is reached; an SQLException
            // rolls it back and is only printed.
            db.beginTransaction();
            try {
                Logger2.info("Delete an VideoModel: " + key);
                db.delete(table, "key=?", new String[] {key});
                // Mark the transaction successful.
                db.setTransactionSuccessful();
            } catch (SQLException ex) {
                ex.printStackTrace();
            } finally {
                db.endTransaction();
            }
            db.close();
        }
    }

    void insertModel(VideoModel model) {
        SQLiteDatabase db = openWritable();
        if (ready && db != null && db.isOpen()) {
            db.beginTransaction();
            try {
                db.execSQL(insertSql, model.toSqlArgs());
                Logger2.debug("Add a new VideoModel %s in TABLE %s", model, table);
                // Mark the transaction successful.
                db.setTransactionSuccessful();
            } catch (SQLException ex) {
                ex.printStackTrace();
            } finally {
                db.endTransaction();
            }
            db.close();
        }
    }

    VideoModel[] queryByType(int type) {
        // type is an int, so concatenating it yields a plain numeric filter.
        return queryModels("WHERE type=" + type);
    }

    VideoModel findByPath(String mp4) {
        // The path is bound as an argument so that quotes in it cannot alter the query.
        VideoModel[] models = queryModels("WHERE mp4=?", String.valueOf(mp4));
        // Rows come newest first, so if several share a path the newest wins; no match gives null.
        return models.length > 0 ? models[0] : null;
    }

    void touchByPath(String mp4) {
        SQLiteDatabase db = openWritable();
        if (ready && db != null && db.isOpen()) {
            ContentValues values = new ContentValues();
            // Sets type to 0 and moves createdAt to now, so the row sorts first; updatedAt is left
            // unchanged. Rows match on the exact mp4 path, and no match updates nothing.
            values.put("type", 0);
            values.put("createdAt", System.currentTimeMillis());

            db.beginTransaction();
            try {
                db.update(table, values, "mp4=?", new String[] {mp4});
                // Mark the transaction successful.
                db.setTransactionSuccessful();
            } catch (SQLException ex) {
                ex.printStackTrace();
            } finally {
                db.endTransaction();
            }
            db.close();
        }
    }

    VideoModel[] queryAll() {
        return queryModels("");
    }
}
