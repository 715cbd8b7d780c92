package com.ishumei.mirror.util;

import android.util.Log;

/**
 * The mirror's log and string helpers. Its strings are hidden from a reader and stay so: decode
 * hands the text back as it is.
 */
public final class ErrorLogger {
    private ErrorLogger() {
    }

    public static String decode(String text) {
        return text;
    }

    public static void log(String text) {
        // Every line goes out at error level under the one tag "Smlog".
        Log.e("Smlog", decode(text));
    }

    public static boolean isEmpty(String text) {
        // Null counts as empty, as does "".
        return text == null || text.length() == 0;
    }
}
