/*
 * Typed get and put pairs over one private shared-preferences file, looked up by name through the
 * app context on each call. Reads return the given default when the key is missing.
 */
package cn.m4399.operate;

import android.content.Context;
import android.content.SharedPreferences;

/** The SDK's own shared preferences. */
public abstract class Prefs {

    private static SharedPreferences prefs() {
        return AppContext.getContext().getSharedPreferences("m4399_operate", Context.MODE_PRIVATE);
    }

    public static String getString(String key, String def) {
        return prefs().getString(key, def);
    }

    public static void putString(String key, String value) {
        // apply updates memory at once and writes to disk in the background, so a get that follows
        // sees the value.
        prefs().edit().putString(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static int getInt(String key, int def) {
        return prefs().getInt(key, def);
    }

    public static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static void remove(String key) {
        prefs().edit().remove(key).apply();
    }
}
