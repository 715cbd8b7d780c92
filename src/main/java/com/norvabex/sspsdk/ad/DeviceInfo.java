/*
 * Holds process-wide SDK settings and device identifiers in static fields, filled by init from the
 * host's QySdkConfig and read across the SDK. Until init runs, appId is null, so isQcAppId is
 * false, debug is true and customMade is null, which leaves location empty and OAID null. A "qc_"
 * prefix on the app id decides where getQyId reads from and whether setQyId syncs to AppInfo. The
 * qy id and device id persist through LocalPrefs' device prefs.
 */
package com.norvabex.sspsdk.ad;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.norvabex.sspsdk.QyCustomMade;
import com.norvabex.sspsdk.QyLocation;
import com.norvabex.sspsdk.QySdkConfig;
import com.norvabex.sspsdk.app.AppInfo;
import com.norvabex.sspsdk.component.webview.ApkFileUtils;
import com.norvabex.sspsdk.storage.LocalPrefs;
import com.norvabex.sspsdk.util.AppContext;
import com.norvabex.sspsdk.util.Logger2;

import java.util.HashMap;
import java.util.Map;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class DeviceInfo {

    public static boolean sdkEnabled = true;
    public static boolean adEnabled = true;

    public static String resourceUrl = "https://resource.adserver.example/app?";
    public static String msgUrl = "https://msga.adserver.example/mcp2.gif";

    private static boolean debug = true;

    /**
     * Keyed values read by getCached and getAdSwitch; a missing key reads as null.
     */
    private static final Map<String, Object> cache = new HashMap<>();

    public static void init(QySdkConfig config) {
        DeviceInfo.appId = config.getAppId();
        config.getAppName();
        DeviceInfo.debug = config.isDebug();
        DeviceInfo.customMade = config.getQyCustomMade();
        // Level 0 when debugging, 3 otherwise; what those levels mean is up to Logger2.
        Logger2.setLevel(DeviceInfo.isDebug() ? 0 : 3);

        Log.e("ssp_sdk", "Version: 1.9.008, Version Code: 2024090614");
    }

    public static QyCustomMade customMade = null;

    @Nullable
    public static Object getCached(String key) {
        return cache.get(key);
    }

    public static String getLatitude() {
        if (customMade != null) {
            QyLocation qyLocation = customMade.getQyLocation();
            if (qyLocation != null) {
                // Concatenating with "" gives the latitude's string form. Without a custom-made
                // config or location, the result is the empty string.
                return qyLocation.mLatitude + "";
            }
        }
        return "";
    }

    private static String appId;

    public static String getAppId() {
        return appId;
    }

    public static String getLongitude() {
        if (customMade != null) {
            QyLocation qyLocation = customMade.getQyLocation();
            if (qyLocation != null) {
                return qyLocation.mLongitude + "";
            }
        }
        return "";
    }

    @Nullable
    public static String getOaid() {
        return customMade != null ? customMade.getOaid() : null;
    }

    public static String getQyId() {
        // For "qc_" apps with a custom-made config, the host's value is returned on every call and
        // never cached. Otherwise the value under "dqyid" is loaded once into qyId. Because
        // getDevString returns "" for a missing key, an absent id becomes "" rather than null, so
        // the prefs are not read again until setQyId sets a new id.
        if (isQcAppId() && customMade != null) {
            return customMade.getQyid();
        } else if (qyId == null){
            qyId = LocalPrefs.getInstance(AppContext.getContext()).getDevString("dqyid");
        }
        return qyId;
    }

    public static boolean isDebug() {
        return debug;
    }

    public static void setQyId(String qyid) {
        // Empty ids and the id already held are ignored, so repeat calls write nothing. A new id
        // is cached, stored under "dqyid" and, for apps without a "qc_" id, passed to AppInfo.
        if (ApkFileUtils.isEmpty(qyid) || qyid.equals(DeviceInfo.qyId)) {
            return;
        }
        DeviceInfo.qyId = qyid;
        LocalPrefs.getInstance(AppContext.getContext()).putDevString("dqyid", qyid);
        if (!isQcAppId()) {
            AppInfo.getInstance().syncQyId(qyid);
        }
    }

    private static String qyId = null;

    /** Whether requests pack their query into one encrypted value (AdRequest). */
    public static boolean internalMode = false;

    /** Apps of the platform itself ("qc_" app ids) send their user and content values. */
    public static boolean isInternal() {
        return isQcAppId();
    }

    public static boolean isCustomMade() {
        return customMade != null;
    }

    /** A cached ad switch; null when unset. */
    public static String getAdSwitch(String key) {
        Object value = getCached(key);
        // Any cached object is turned into a string, so a cached Integer 1 and the string "1" both
        // make isTtEnabled true.
        return value == null ? null : String.valueOf(value);
    }

    public static boolean isTtEnabled() {
        return "1".equals(getAdSwitch("tt"));
    }

    /** The app's package, sent as the app's platform id. */
    public static String getApid() {
        return AppContext.getContext().getPackageName();
    }

    /** This install's SSP device id, made once and kept in the device prefs. */
    public static synchronized String getDeviceId() {
        // Synchronized so that concurrent first calls cannot each make a UUID. The first call
        // stores its id under "dsid", and later calls read it back, since apply updates
        // SharedPreferences' in-memory values at once.
        LocalPrefs prefs = LocalPrefs.getInstance(AppContext.getContext());
        String id = prefs.getDevString("dsid");
        if (ApkFileUtils.isEmpty(id)) {
            id = java.util.UUID.randomUUID().toString();
            prefs.putDevString("dsid", id);
        }
        return id;
    }

    public static boolean isQcAppId() {
        // A null or empty app id, as before init, never counts as a "qc_" id.
        return !TextUtils.isEmpty(appId) && appId.startsWith("qc_");
    }
}
