/*
 * Provides a process-wide singleton backed by one SharedPreferences file. It hands out a rising
 * decimal counter and offers plain integer reads and writes under caller-chosen keys. The counter
 * is loaded lazily from its stored string, incremented, and saved back on every call, so values
 * keep rising across restarts. If StreamBuffer.appContext is null when the singleton is first
 * built, prefs stays null for the life of the process: reads return defaults and writes are
 * dropped.
 */
package com.ishumei.mirror.store;

import android.content.Context;
import android.content.SharedPreferences;

import com.ishumei.mirror.util.ErrorLogger;

public final class CounterStore {
    /**
     * The same decoded string names both the preferences file and the counter's key inside it.
     */
    private static final String counterKey = ErrorLogger.decode("8c9a8e");
    private static CounterStore instance = null;
    private SharedPreferences prefs;
    private int counter = 0;

    private CounterStore() {
        Context appContext = StreamBuffer.appContext;
        if (appContext != null) this.prefs = appContext.getSharedPreferences(counterKey, Context.MODE_PRIVATE);
    }

    public static synchronized CounterStore getInstance() {
        if (instance == null) instance = new CounterStore();
        return instance;
    }

    public final synchronized String nextValue() {
        // Zero means the counter has not been loaded yet. A stored "41" sets it to 41, so this
        // call returns "42". A missing or unparsable value leaves it at 0, so the call returns
        // "1".
        if (this.counter == 0) {
            String stored = loadValue();
            if (!ErrorLogger.isEmpty(stored)) {
                try {
                    this.counter = Integer.parseInt(stored);
                } catch (Exception ignored) {
                }
            }
        }
        this.counter++;
        //持久化
        saveValue("" + this.counter);
        return this.counter + "";
    }

    private String loadValue() {
        try {
            SharedPreferences p = prefs;
            if (p == null) return null;
            return p.getString(counterKey, null);
        } catch (Exception ignored) {
        }
        return null;
    }

    private void saveValue(String value) {
        try {
            SharedPreferences p = prefs;
            if (p == null) return;
            SharedPreferences.Editor ed = p.edit();
            ed.putString(counterKey, value);
            ed.apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns 0 both for an absent key and when no preferences file could be opened.
     */
    public final int readInt(String key) {
        SharedPreferences p = prefs;
        if (p == null) return 0;
        return p.getInt(key, 0);
    }

    public final void writeInt(String key, int value) {
        SharedPreferences p = prefs;
        if (p == null) return;
        try {
            SharedPreferences.Editor ed = p.edit();
            ed.putInt(key, value);
            ed.apply();
        } catch (Throwable ignored) {
        }
    }
}
