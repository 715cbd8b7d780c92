package cn.m4399.operate;

import android.os.Build;

/** The device's Android version and network state. */
public abstract class AndroidVersion {

    public static final int sdkInt = Build.VERSION.SDK_INT;

    public static boolean isNetworkUnavailable() {
        return !AppUtils.isNetworkAvailable();
    }
}
