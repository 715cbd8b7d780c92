package com.norvabex.sspsdk.ad.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.norvabex.sspsdk.util.AppContext;

/**
 * The SDK's database. Table A holds the APK downloads: a url, b app name, c key, d icon,
 * e extra JSON, f status, g file name, h APK name, i db event type, j file size, k real
 * download type. Each getDatabase is paired with a release; the last release closes it.
 */
public final class DatabaseHelper extends SQLiteOpenHelper {
    private static DatabaseHelper instance;
    private final Context context;
    private int users;

    private DatabaseHelper(Context context) {
        super(context, "ssp_sdk.db", null, 1);
        this.context = context;
    }

    /** The one of the context the SDK was started with; null before it is started. */
    public static synchronized DatabaseHelper getInstance() {
        // A new helper is made whenever the SDK holds a different context object; after that the
        // old helper and its user count are no longer reached.
        if (AppContext.getContext() != null && (instance == null || instance.context != AppContext.getContext())) {
            instance = new DatabaseHelper(AppContext.getContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column c is the primary key, so inserting a second row with the same key fails.
        db.execSQL("create table A (a text, b text, c text primary key, d text, e text, f integer,"
                + " g text, h text, i integer, j integer, k integer)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized SQLiteDatabase getDatabase() {
        users++;
        return getWritableDatabase();
    }

    public synchronized void release() {
        // A release without a matching getDatabase does nothing, so the count never goes below
        // zero. The database closes when the count falls to zero.
        if (users > 0 && --users == 0) {
            close();
        }
    }
}
