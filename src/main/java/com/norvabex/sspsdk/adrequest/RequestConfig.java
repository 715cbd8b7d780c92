package com.norvabex.sspsdk.adrequest;

import org.json.JSONArray;

/**
 * Where and how ad requests go. The mixer and pingback URLs are settings (their defaults are
 * placeholders); responses may move them and hand a session key (ck), an ims value and the
 * timeouts of later requests. After a failed request the session is dropped and the default
 * timeouts apply until a response comes back.
 */
public final class RequestConfig {
    /**
     * Connect and read timeouts in ms. Only copies of this array are handed out.
     */
    private static final int[] DEFAULT_TIMEOUTS = {5000, 5000};
    private static String mixerUrl = "https://mixer.adserver.example/mixer";
    private static String pingbackUrl = "https://msga.adserver.example/pingback";
    private static String statKey = "YOUR_PARAM_ENCRYPTION_KEY";
    private static String adxTracking = "";
    private static String cupidTracking = "";
    private static String qilinTracking = "";
    private static String realtimeMixer = "";
    private static String ck = "";
    private static String ims = "";
    private static int[] reqTimeouts;
    private static boolean failed;

    private RequestConfig() {
    }

    public static String getMixerUrl() {
        return mixerUrl;
    }

    public static void setMixerUrl(String url) {
        mixerUrl = url;
    }

    public static String getPingbackUrl() {
        return pingbackUrl;
    }

    public static void setPingbackUrl(String url) {
        pingbackUrl = url;
    }

    /** The key stats pack their device values with; the stat server holds the same. */
    public static String getStatKey() {
        return statKey;
    }

    public static void setStatKey(String key) {
        statKey = key;
    }

    public static void setAdxTracking(String url) {
        adxTracking = url;
    }

    public static void setCupidTracking(String url) {
        cupidTracking = url;
    }

    public static void setQilinTracking(String url) {
        qilinTracking = url;
    }

    public static void setRealtimeMixer(String url) {
        realtimeMixer = url;
    }

    public static String getCk() {
        return ck;
    }

    public static void setCk(String value) {
        ck = value;
    }

    public static String getIms() {
        return ims;
    }

    public static void setIms(String value) {
        ims = value;
    }

    /** Connect and read timeouts (ms) of the next request. */
    public static int[] getDefaultTimeouts() {
        // Copies are handed out, so a caller cannot change the stored values. The failed state, no
        // list or an empty list all give 5000, 5000.
        return failed || reqTimeouts == null || reqTimeouts.length == 0 ? DEFAULT_TIMEOUTS.clone() : reqTimeouts.clone();
    }

    public static void setReqTimeouts(JSONArray timeouts) {
        // Cleared first, so a null input leaves no list and the defaults apply.
        reqTimeouts = null;
        if (timeouts != null) {
            reqTimeouts = new int[timeouts.length()];
            for (int i = 0; i < reqTimeouts.length; i++) {
                // An entry that is not a number becomes 5000. The array keeps the response's
                // length, so it may hold fewer or more than two values.
                reqTimeouts[i] = timeouts.optInt(i, DEFAULT_TIMEOUTS[0]);
            }
        }
    }

    /** After a failed request: the session ends. */
    public static void clear() {
        // The session values are emptied. The stored request timeouts are kept but ignored until
        // reset.
        ck = "";
        ims = "";
        failed = true;
    }

    /** After a handled response. */
    public static void reset() {
        // Turns the response timeouts back on; ck and ims stay empty until they are set again.
        failed = false;
    }
}
