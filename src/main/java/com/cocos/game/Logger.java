package com.cocos.game;

import android.util.Log;

/** The game's log: Android's log under the game's tag when none is given. */
public class Logger {
    private static final String TAG = "CocosGame";

    private static String tag(String tag) {
        // A null or empty tag falls back to CocosGame, so callers may pass "".
        return tag == null || tag.isEmpty() ? TAG : tag;
    }

    public static void d(String tag, String msg) {
        Log.d(tag(tag), msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag(tag), msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag(tag), msg);
    }
}
