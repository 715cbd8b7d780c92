/*
 * Wraps two private SharedPreferences files, "iad_spa" and "iad_dev", behind one process-wide
 * instance, with string getters and setters for each. Getters return "" for a missing key unless a
 * default is passed, and every write goes through apply. isFirstColdStart keeps its last recorded
 * time under "frst" in "iad_spa" to detect the first call of each local day.
 */
package com.norvabex.sspsdk.storage;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.norvabex.sspsdk.util.DataUtils;
import com.norvabex.sspsdk.util.Logger2;

import java.util.Map;
import java.util.TimeZone;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class LocalPrefs {
    private static volatile LocalPrefs sInstance;

    /**
     * Double-checked locking on the volatile field: only the first call's context is used, and
     * contexts passed later are ignored.
     */
    public static LocalPrefs getInstance(Context context) {
        if (sInstance != null) {
            return sInstance;
        }
        synchronized (LocalPrefs.class) {
            if (sInstance == null) {
                sInstance = new LocalPrefs(context);
            }
        }
        return sInstance;
    }

    private Context context;

    public String getSpString(@NonNull String key) {
        SharedPreferences sp = context.getSharedPreferences("iad_spa", Context.MODE_PRIVATE);
        return sp.getString(key, "");
    }

    public String getDevString(@NonNull String key) {
        SharedPreferences sp = context.getSharedPreferences("iad_dev", Context.MODE_PRIVATE);
        return sp.getString(key, "");
    }

    public void putDevString(@NonNull String key, String value) {
        SharedPreferences sp = context.getSharedPreferences("iad_dev", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public String getDevStringOrDefault(@NonNull String key, @NonNull String defaultValue) {
        SharedPreferences sp = context.getSharedPreferences("iad_dev", Context.MODE_PRIVATE);
        return sp.getString(key, defaultValue);
    }

    public void putSpString(@NonNull String key, String value) {
        SharedPreferences sp = context.getSharedPreferences("iad_spa", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public void putAllSpStrings(@NonNull Map<String, String> map) {
        final SharedPreferences sp = context.getSharedPreferences("iad_spa", Context.MODE_PRIVATE);
        // All entries go into one editor with a single apply, so they are written together.
        SharedPreferences.Editor edit = sp.edit();
        for (String key : map.keySet()) {
            edit.putString(key, map.get(key));
        }
        edit.apply();
    }

    public void putAllDevStrings(@NonNull Map<String, String> map) {
        final SharedPreferences sp = context.getSharedPreferences("iad_dev", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        for (String key : map.keySet()) {
            edit.putString(key, map.get(key));
        }
        edit.apply();
    }

    /**
     * Returns true the first time it is called on a new local calendar day
     * (or after more than a day has passed), and records the current time.
     */
    public boolean isFirstColdStart() {
        long now = DataUtils.nowMillis();
        try {
            SharedPreferences sp = context.getSharedPreferences("iad_spa", Context.MODE_PRIVATE);
            long startTime = sp.getLong("frst", 0);
            // True only when the stored time is within a day of now and both fall on the same
            // local day. The day is found by shifting each time by its zone offset and dividing by
            // 86400000 ms. At offset 0, startTime 100*86400000 + 82800000 (23:00, day 100) and now
            // two hours later at 101*86400000 + 3600000 (day 101) differ in day. So now is stored
            // and true is returned. A missing key reads as 0, which is more than a day away and
            // also gives true.
            boolean diffDay = Math.abs(now - startTime) <= 86400000L
                    && ((startTime + TimeZone.getDefault().getOffset(startTime)) / 86400000L
                    == (now + TimeZone.getDefault().getOffset(now)) / 86400000L);
            if (!diffDay) {
                SharedPreferences.Editor edit = sp.edit();
                edit.putLong("frst", now);
                edit.apply();
                return true;
            }
            return false;
        } catch (Exception e) {
            Logger2.log("ssp_sdk", "firstColdStart(): ", e);
        }
        return false;
    }

    private LocalPrefs(Context context) {
        // Keeps only the application context, so a passed Activity is not held by the singleton.
        this.context = context instanceof Application ? context : context.getApplicationContext();
    }
}
