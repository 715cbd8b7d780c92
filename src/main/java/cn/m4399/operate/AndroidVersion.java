package cn.m4399.operate;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/** The device's Android version and network state. */
public abstract class AndroidVersion {

    /**
     * Read once when the class loads.
     */
    public static final int sdkInt = Build.VERSION.SDK_INT;

    public static final String versionName = Build.VERSION.RELEASE;

    public static final String model = Build.MODEL;

    public static boolean isNetworkUnavailable() {
        return !AppUtils.isNetworkAvailable();
    }

    /** The network in use: "wifi", "mobile", "other", or "none" without a connection. */
    public static String getNetworkState() {
        ConnectivityManager cm = (ConnectivityManager) AppContext.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as no network, the same as no active or an
        // unconnected network.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        // Any type but Wi-Fi and mobile, such as Ethernet, gives "other".
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_MOBILE:
                return "mobile";
            default:
                return "other";
        }
    }

    public static String networkType() {
        return getNetworkState();
    }

    /** A page's video stops off Wi-Fi, so it spends no mobile data. */
    public static boolean shouldPauseVideo(String state) {
        // "mobile", "other" and "none" all pause; shouldPlayVideo is its exact opposite.
        return !"wifi".equals(state);
    }

    public static boolean shouldPlayVideo(String state) {
        return "wifi".equals(state);
    }
}
