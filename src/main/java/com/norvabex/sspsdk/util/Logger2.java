package com.norvabex.sspsdk.util;

import android.util.Log;

/** The SDK's log: level 0 logs everything, 3 only errors. */
public class Logger2 {
    /**
     * The default 3 silences log(); error() writes at every level.
     */
    private static int level = 3;

    public static void setLevel(int value) {
        level = value;
    }

    /** Joins the arguments; a trailing Throwable is logged with its stack. */
    public static void log(String tag, Object... args) {
        // Only level 0 lets debug output through; any positive level hides it.
        if (level > 0) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        Throwable t = null;
        for (Object arg : args) {
            // A Throwable anywhere in args becomes the logged stack. The last one wins, and none
            // appears in the text.
            if (arg instanceof Throwable) {
                t = (Throwable) arg;
            } else {
                sb.append(arg);
            }
        }
        Log.d(tag, sb.toString(), t);
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
