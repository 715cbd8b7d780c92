package com.sigmob.windad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

/**
 * Stand-in for Sigmob's ad SDK entry point; the ad service is not rebuilt.
 * {@link #startWithOptions} answers on the main thread and fails without an app id and key.
 */
public class WindAds {
    private static final WindAds ads = new WindAds();
    private boolean started;

    public static WindAds sharedAds() {
        return ads;
    }

    public boolean isInit() {
        return started;
    }

    public void startWithOptions(Context context, final WindAdOptions options, final OnInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            started = !TextUtils.isEmpty(options.appId) && !TextUtils.isEmpty(options.appKey);
            if (started) {
                listener.OnInitializationSuccess();
            } else {
                listener.OnInitializationFail("no app id or app key");
            }
        });
    }
}
