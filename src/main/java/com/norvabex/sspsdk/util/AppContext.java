package com.norvabex.sspsdk.util;

import android.content.Context;

/** The application context the SDK was started with (QySdk.init). */
public final class AppContext {
    private static Context context;

    private AppContext() {
    }

    public static void init(Context ctx) {
        // Keeping the application context avoids holding an activity for the life of the process.
        // The given context is used only when it has none.
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    public static Context getContext() {
        return context;
    }
}
