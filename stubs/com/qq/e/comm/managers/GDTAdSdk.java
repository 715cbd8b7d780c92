package com.qq.e.comm.managers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

/**
 * Stand-in for Tencent's ad SDK (优量汇) entry point; the ad service is not rebuilt.
 * {@link #initWithoutStart} keeps the app id, {@link #start} answers on the main thread and fails
 * without one.
 */
public class GDTAdSdk {
    public interface OnStartListener {
        void onStartSuccess();

        void onStartFailed(Exception e);
    }

    private static String appId;
    private static boolean started;

    public static void initWithoutStart(Context context, String id) {
        appId = id;
    }

    public static void start(final OnStartListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            started = !TextUtils.isEmpty(appId);
            if (started) {
                listener.onStartSuccess();
            } else {
                listener.onStartFailed(new IllegalStateException("no app id: initWithoutStart was not called"));
            }
        });
    }

    public static boolean isStarted() {
        return started;
    }
}
