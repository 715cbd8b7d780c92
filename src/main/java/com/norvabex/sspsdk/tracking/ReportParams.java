/*
 * Holds the common device and app parameters of a statistics report and writes them as JSON fields
 * into a JSONStringer. Most device values are read once, when the object is built, while the
 * timestamp and location are read each time toJson runs. Before writing, the keys listed in
 * encryptKeys are removed from the map and packed into a single encrypted "encp" value. Null
 * values are skipped, so fields that are missing do not appear in the output.
 */
package com.norvabex.sspsdk.tracking;

import androidx.annotation.NonNull;

import com.norvabex.sspsdk.QyCustomMade;
import com.norvabex.sspsdk.app.AppInfo;
import com.norvabex.sspsdk.ad.DeviceInfo;
import com.norvabex.sspsdk.adrequest.RequestConfig;
import com.norvabex.sspsdk.core.ad.AdConfig;
import com.norvabex.sspsdk.util.AppContext;
import com.norvabex.sspsdk.util.DataUtils;
import com.norvabex.sspsdk.util.Logger2;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * Report params.
 */
class ReportParams {

    /**
     * Keys whose plain values never reach the output; signParams replaces them with the packed
     * "encp" value.
     */
    final static Set<String> encryptKeys = new HashSet<>(Arrays.asList("a", "n", "m", "w", "ltt", "lgt", "oaid"));

    String adId;
    String traceId;
    Map<String, Object> payload;
    String requestUrl;
    int retryCount;
    Map<String, Object> headers;
    String sceneType;
    int pageIndex;
    int position;
    String slotId;
    Map<String, Object> extraParams;

    long startTime;

    // device parameters
    String networkType;
    String versionCode;
    String osVersion;
    String language;
    String carrier;
    String mcc;
    String operator;
    String appId = AppInfo.getInstance().getAppId();
    String userId = AppInfo.getInstance().getUserId();
    String sessionId;
    String environment;
    /**
     * The device name is passed through DataUtils.encode, and it gets escaped again when it is
     * packed.
     */
    private String deviceName = DataUtils.encode(AppInfo.getInstance().getDeviceName());
    private String screenWidth = AppInfo.getInstance().getScreenWidth();
    private String mac = AppInfo.getInstance().getMacAddress();
    private String oaid = DeviceInfo.getOaid();
    String sspDeviceId = DeviceInfo.getDeviceId();
    String appVersion = "1.9.008";
    String sdkVersion = AppInfo.getInstance().getSdkVersion();
    String realNetwork = AppInfo.getInstance().getRealNetwork();

    /**
     * Builds "key:value;" for each key in set iteration order, drops the last ";", encrypts the
     * string with the stat key and stores it under encKey. It changes and returns the same map.
     */
    private Map<String, Object> signParams(Map<String, Object> encMap, Set<String> encSet, String encKey) {
        // pack the listed keys into one encrypted value
        StringBuffer strBuilder = new StringBuffer();
        for (String key : encSet) {
            // A key missing from the map gives "key:" with an empty value, while a key holding
            // null gives the text "null".
            strBuilder.append(key).append(":")
                    .append(DataUtils.escape(encMap.containsKey(key)
                            ? String.valueOf(encMap.get(key)) : ""))
                    .append(";");
            encMap.remove(key);
        }
        // Deleting the last character removes the trailing separator, e.g. "a:1;m:2;" becomes
        // "a:1;m:2".
        String resultMd5 = strBuilder.deleteCharAt(strBuilder.length() - 1).toString();

        encMap.put(encKey, DataUtils.encrypt(resultMd5, RequestConfig.getStatKey(), 32));
        return encMap;
    }

    /**
     * stringify parameters.
     */
    void toJson(@NonNull JSONStringer writer) {

        try {
            HashMap<String, Object> params = new HashMap<>(32);
            if (extraParams != null) {
                // Extra params go in first, so any fixed key written below overrides an extra of
                // the same name.
                params.putAll(extraParams);
            }

            params.put("u", userId);
            params.put("a", appId);
            params.put("nw", networkType);
            params.put("e", environment);
            params.put("n", deviceName);
            params.put("w", screenWidth);
            params.put("m", mac);
            params.put("oaid", oaid);
            params.put("s", System.currentTimeMillis());
            params.put("av", appVersion);
            params.put("vv", sdkVersion);
            params.put("rnw", realNetwork);
            params.put("skt", "1");

            params.put("ltt", DeviceInfo.getLatitude());
            params.put("lgt", DeviceInfo.getLongitude());
            params.put("pn", AppContext.getContext().getPackageName());

            // encrypt keys
            signParams(params, encryptKeys, "encp");
            params.put("encv", "1");

            // Custom-made devices send the device id as "y" together with a channel id; all others
            // send it as "sspd" with "sspt".
            if (DeviceInfo.isCustomMade()) {
                params.put("y", sspDeviceId);
                QyCustomMade qyCustomMade = DeviceInfo.customMade;
                params.put("mk", qyCustomMade != null ? qyCustomMade.getChannelId() : null);
            } else {
                params.put("sspd", sspDeviceId);
                params.put("sspt", "1");
            }

            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // Null values are skipped, so a missing field leaves its key out of the JSON.
                if (entry.getValue() != null) {
                    writer.key(entry.getKey()).value(entry.getValue());
                }
            }

        } catch (JSONException e) {
            // A JSON failure is only logged, so the writer may hold a partly written object.
            Logger2.error("ssp_sdk", "toJsonObject(): ", e);
        }
    }

    /**
     * With a null config, the environment, session, extras and network type all stay null.
     * Otherwise the network type is turned into a string.
     */
    ReportParams(AdConfig config) {
        if (null != config) {
            environment = config.getEnvironment();
            sessionId = config.getSessionId();
            extraParams = config.getExtraParams();
            networkType = config.getNetworkType() + "";
        }
    }
}
