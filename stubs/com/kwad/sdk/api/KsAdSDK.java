package com.kwad.sdk.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

/**
 * Stand-in for Kuaishou's ad SDK entry point; the ad service is not rebuilt. {@link #init} keeps
 * the config, {@link #start} answers its start callback on the main thread and fails without a
 * context or an app id.
 */
public class KsAdSDK {
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static Context context;
    private static SdkConfig config;
    static boolean started;

    public static void init(Context ctx, SdkConfig sdkConfig) {
        context = ctx;
        config = sdkConfig;
    }

    public static void start() {
        MAIN.post(() -> {
            started = context != null && !TextUtils.isEmpty(config.appId);
            if (started) {
                config.startCallback.onSuccess();
            } else {
                config.startCallback.onFail(40001, "no context or app id");
            }
        });
    }

    public static KsLoadManager getLoadManager() {
        return new KsLoadManager();
    }
}
