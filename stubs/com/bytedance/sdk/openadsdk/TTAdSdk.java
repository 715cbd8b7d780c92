package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

/**
 * Stand-in for Pangle's (穿山甲) ad SDK entry point; the ad service is not rebuilt. {@link #init}
 * keeps the config, {@link #start} answers on the main thread and fails without an app id.
 */
public class TTAdSdk {
    public interface Callback {
        void success();

        void fail(int code, String msg);
    }

    static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static TTAdConfig config;
    static boolean started;

    public static void init(Context context, TTAdConfig adConfig) {
        config = adConfig;
    }

    public static void start(final Callback callback) {
        MAIN.post(() -> {
            started = config != null && !TextUtils.isEmpty(config.appId);
            if (started) {
                callback.success();
            } else {
                callback.fail(4000, "no app id: init was not called");
            }
        });
    }

    public static TTAdManager getAdManager() {
        return new TTAdManager();
    }
}
