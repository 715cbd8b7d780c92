/*
 * Keeps a time-window limiter in SharedPreferences. configure stores a window length in minutes
 * and a maximum count, and checkAndRecord decides on each call whether the current window has
 * ended. A call inside a live window adds its timestamp to a stored string set and returns false.
 * An expired or unset window, a full set, or an error instead runs resetWindow, which moves the
 * old timestamps into memory for drainPending and returns true. All public methods synchronize on
 * the singleton.
 */
package com.ishumei.mirror.store;

import android.content.Context;
import android.content.SharedPreferences;

import com.ishumei.mirror.util.ErrorLogger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class RateLimiter {

    private final static String PREFS_NAME = ErrorLogger.decode("999ca08b96929a8c");
    private final static String KEY_LAST_TIME = ErrorLogger.decode("93");
    private final static String KEY_WINDOW_MINUTES = ErrorLogger.decode("8b8b93");
    private final static String KEY_MAX_COUNT = ErrorLogger.decode("9c918b");
    private final static String KEY_TIMESTAMPS = ErrorLogger.decode("8b");

    private static RateLimiter instance = null;

    /**
     * 频控时间最大值，单位:分钟
     */
    private static final int MAX_WINDOW_MINUTES = 2 * 24 * 60;

    /**
     * 最大记录数
     */
    private static final int MAX_RECORDS = 100;

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    // 新窗口开始，暂存上一次统计的频控时间戳
    private List<String> pending = null;

    public static synchronized RateLimiter getInstance() {
        if (instance == null) instance = new RateLimiter();
        return instance;
    }

    public final synchronized void configure(int windowMinutes, int maxCount) {
        // Without a context the editor is null and the configuration is silently dropped.
        if (this.editor == null) return;

        // A non-positive argument leaves its stored value unchanged, so one call can update just
        // one of the two settings.
        if (0 < windowMinutes) {
            this.editor.putInt(KEY_WINDOW_MINUTES, windowMinutes);
        }

        if (0 < maxCount) {
            this.editor.putInt(KEY_MAX_COUNT, maxCount);
        }

        this.editor.apply();
    }

    private RateLimiter() {
        try {
            Context appContext = StreamBuffer.appContext;
            if (appContext != null) {
                this.prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                this.editor = this.prefs.edit();
            }
        } catch (Throwable ignored) {
        }
    }

    private void recordTimestamp() {
        // The returned set is copied before adding, because SharedPreferences requires that the
        // set instance it returns is not modified.
        Set<String> set = new HashSet<>(this.prefs.getStringSet(KEY_TIMESTAMPS, new HashSet<String>()));
        set.add(String.valueOf(System.currentTimeMillis()));
        this.editor.putStringSet(KEY_TIMESTAMPS, set);
        this.editor.apply();
    }

    private void resetWindow() {
        Set<String> oldSet = prefs.getStringSet(KEY_TIMESTAMPS, new HashSet<String>());
        // Replaces any earlier pending list that was never drained.
        this.pending = new ArrayList<>(oldSet);
        this.editor.putLong(KEY_LAST_TIME, System.currentTimeMillis());
        this.editor.putStringSet(KEY_TIMESTAMPS, new HashSet<String>());
        this.editor.apply();

        // 在接下来的新窗口中调用 `drainPending()` 获取这次窗口统计的时间戳，但要注意，若调用不到就永远消失了
    }

    public final synchronized List<String> drainPending() {
        List<String> data = new ArrayList<>();
        // Returns an empty list rather than null, and clears pending so each batch is handed out
        // only once.
        if (this.pending == null) return data;
        data.addAll(this.pending);
        this.pending = null;
        return data;
    }

    public final synchronized boolean checkAndRecord() {
        try {
            if (this.prefs == null || this.editor == null) return true;
            // An unconfigured window reads as 0, so every call resets and returns true. Larger
            // values are capped at 2880 minutes.
            int windowMinutes = Math.min(prefs.getInt(KEY_WINDOW_MINUTES, 0), MAX_WINDOW_MINUTES);
            if (0 == windowMinutes) {
                resetWindow();
                return true;
            }

            long currentTime = System.currentTimeMillis();
            long lastTime = prefs.getLong(KEY_LAST_TIME, 0);
            long windowMillis = windowMinutes * 60 * 1000L;
            // lastTime starts at 0, so the first call always resets. abs makes a clock jump
            // backwards larger than the window count as expiry too. Example: a 10-minute window is
            // 600000 ms, so a call 600001 ms after lastTime resets.
            if (windowMillis < Math.abs(currentTime - lastTime)) {
                resetWindow();
                return true;
            }

            // Capped at 100. An unconfigured count is 0, so the size check passes and resets. With
            // a max of 3, a set holding 3 resets, while a set holding 2 takes this call's
            // timestamp and returns false.
            int maxCount = Math.min(this.prefs.getInt(KEY_MAX_COUNT, 0), MAX_RECORDS);
            if (prefs.getStringSet(KEY_TIMESTAMPS, new HashSet<String>()).size() >= maxCount) {
                resetWindow();
                return true;
            }

            Set<String> set = new HashSet<>(prefs.getStringSet(KEY_TIMESTAMPS, new HashSet<String>()));
            set.add(String.valueOf(System.currentTimeMillis()));
            this.editor.putStringSet(KEY_TIMESTAMPS, set);
            this.editor.apply();

            return false;
        } catch (Throwable t) {
            try {
                resetWindow();
            } catch (Throwable ignored) {
            }
        }
        return true;
    }

}
