/*
 * Sends tracker pings as HTTP GETs. There are three sources: a response's empty-ad trackers, an
 * order's trackers for an event across four tracker groups, and the URLs listed for an event in a
 * download's tunnel JSON. Each URL goes through ping. It adds the extras to the URL on the
 * caller's thread and runs the request on the background pool. Responses are read only to finish
 * the request, and failures are logged.
 */
package com.norvabex.sspsdk.tracking;

import com.norvabex.sspsdk.constant.ExtraKey;
import com.norvabex.sspsdk.core.ad.AdOrder;
import com.norvabex.sspsdk.core.ad.AdRuleChecker;
import com.norvabex.sspsdk.net.HttpUtils;
import com.norvabex.sspsdk.thread.ThreadManager;
import com.norvabex.sspsdk.util.DataUtils;
import com.norvabex.sspsdk.util.Logger2;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Pings trackers: GET on each URL an order's trackers give for an event, with the event's extras
 * added as query values (KEY_CLICK_AREA as click_area…) and the order's third-party headers.
 */
public final class TrackingReporter {
    private static final TrackingReporter INSTANCE = new TrackingReporter();
    /**
     * The group keys passed to getTrackingUrls, submitted in this order.
     */
    private static final String[] TRACKERS = {"thirdParty", "cupidTracking", "adxTracking", "qilinTracking"};

    private TrackingReporter() {
    }

    public static TrackingReporter getInstance() {
        return INSTANCE;
    }

    /** A response without an ad: its slots' empty-ad trackers. */
    public void report(AdRuleChecker checker) {
        for (String url : checker.getEmptyTracking()) {
            // Empty-ad pings carry no extras and no headers, and use the default timeout.
            ping(url, null, null, 0);
        }
    }

    public void report(TrackingEvent2 event, AdOrder order) {
        // Only the first timeout is used; a null or empty array gives 0, which ping turns into
        // 5000 ms.
        int[] timeouts = order.getTrackingTimeouts();
        for (String key : TRACKERS) {
            List<String> urls = order.getTrackingUrls(key, event);
            for (int i = 0; urls != null && i < urls.size(); i++) {
                ping(urls.get(i), order.getExtras(), order.getThirdPartyHeaders(),
                        timeouts != null && timeouts.length > 0 ? timeouts[0] : 0);
            }
        }
    }

    /** A download's event: the URLs its tunnel data (AdOrder.getAdTunnelData) holds for it. */
    public void reportUrl(TrackingEvent2 event, String tunnelData, Map<ExtraKey, Object> extras) {
        try {
            // The expected shape is {eventName: {anyKey: [url, …]}}. Without an object for this
            // event nothing is pinged; data that fails to parse is logged.
            JSONObject trackers = new JSONObject(tunnelData).optJSONObject(event.getEventName());
            Iterator<String> keys = trackers == null ? null : trackers.keys();
            while (keys != null && keys.hasNext()) {
                JSONArray urls = trackers.optJSONArray(keys.next());
                for (int i = 0; urls != null && i < urls.length(); i++) {
                    ping(urls.optString(i), extras, null, 0);
                }
            }
        } catch (Exception e) {
            Logger2.log("ssp_tracking", "no tunnel data: ", e);
        }
    }

    private void ping(final String url, Map<ExtraKey, Object> extras, final Map<String, String> headers,
                      final int timeout) {
        // Null and empty URLs, such as optString's result for a missing entry, are skipped.
        if (url == null || url.isEmpty()) {
            return;
        }
        StringBuilder sb = new StringBuilder(url);
        if (extras != null) {
            for (Map.Entry<ExtraKey, Object> e : extras.entrySet()) {
                sb.append(sb.indexOf("?") < 0 ? '?' : '&').append(e.getKey().name().substring(4).toLowerCase(Locale.US))
                        .append('=').append(DataUtils.encode(String.valueOf(e.getValue())));
            }
        }
        final String target = sb.toString();
        ThreadManager.getBackgroundExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A timeout of 0 or less means 5000 ms.
                    HttpURLConnection conn = HttpUtils.openConnection(target, "GET", timeout > 0 ? timeout : 5000, headers);
                    conn.getResponseCode();
                    conn.disconnect();
                } catch (Exception e) {
                    Logger2.log("ssp_tracking", target, e);
                }
            }
        });
    }
}
