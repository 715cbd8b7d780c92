/*
 * Collects the app, device and network values that requests and stats carry, through one shared
 * instance. Most getters read the platform afresh on each call through the SDK's stored
 * application context, so that context must be set first. The app id and debug flag come from
 * DeviceInfo. Only the server-issued device id is held here, and syncQyId sets it.
 */
package com.norvabex.sspsdk.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.norvabex.sspsdk.ad.DeviceInfo;
import com.norvabex.sspsdk.util.AppContext;

import java.util.Locale;

/**
 * The app and device values the requests and stats carry. Values the platform no longer hands
 * to apps (IMEI, MAC, Wi-Fi name) are sent empty.
 */
public final class AppInfo {
    private static final AppInfo INSTANCE = new AppInfo();
    /**
     * Volatile, so an id stored by syncQyId on one thread is seen by getters on another; it stays
     * empty until the first sync.
     */
    private volatile String qyId = "";

    private AppInfo() {
    }

    public static AppInfo getInstance() {
        return INSTANCE;
    }

    private static Context context() {
        return AppContext.getContext();
    }

    private NetworkInfo network() {
        // The lookup yields null when no network is active, so getNetworkType reports "none" and
        // getNetworkSubtype an empty string.
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /** "wifi", "mobile" or "none". */
    public String getNetworkType() {
        NetworkInfo info = network();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        // Any connected type other than Wi-Fi, ethernet included, counts as "mobile".
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }

    public String getRealNetwork() {
        return getNetworkType();
    }

    public String getNetworkSubtype() {
        NetworkInfo info = network();
        return info == null ? "" : info.getSubtypeName();
    }

    /** "1" in debug mode, "0" in production. */
    public String getEnvironment() {
        return DeviceInfo.isDebug() ? "1" : "0";
    }

    public String getLanguage() {
        return Locale.getDefault().toString();
    }

    public String getImei() {
        return "";
    }

    public String getMacAddress() {
        return "";
    }

    public String getWifiName() {
        return "";
    }

    public String getAndroidId() {
        String id = Settings.Secure.getString(context().getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /** The device id the ad server handed back (third_uid). */
    public String getQimei() {
        return qyId;
    }

    public void syncQyId(String qyid) {
        qyId = qyid;
    }

    public String getResolution() {
        DisplayMetrics m = context().getResources().getDisplayMetrics();
        // Width and height in pixels are joined by an asterisk; for example, a 1080 by 2340 screen
        // gives "1080*2340".
        return m.widthPixels + "*" + m.heightPixels;
    }

    public String getScreenWidth() {
        return String.valueOf(context().getResources().getDisplayMetrics().widthPixels);
    }

    public String getUserAgent() {
        // The http.agent system property holds the platform's default HTTP user agent; a missing
        // property becomes an empty string.
        String ua = System.getProperty("http.agent");
        return ua == null ? "" : ua;
    }

    /** The SIM operator (MCC+MNC), "" without one. */
    public String getOtp() {
        TelephonyManager tm = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
        String op = tm == null ? null : tm.getSimOperator();
        return op == null ? "" : op;
    }

    /** HarmonyOS version and pure mode: empty on Android. */
    public String getHmv() {
        return "";
    }

    public String getHmpm() {
        return "";
    }

    public String getAppId() {
        return DeviceInfo.getAppId();
    }

    public String getUserId() {
        // Without a customMade object from the host, the user id is empty.
        return DeviceInfo.customMade != null ? DeviceInfo.customMade.getUserId() : "";
    }

    public String getDeviceName() {
        return Build.MODEL;
    }

    public String getSdkVersion() {
        return "1.9.008";
    }
}
