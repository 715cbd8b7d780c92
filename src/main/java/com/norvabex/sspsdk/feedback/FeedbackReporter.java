/*
 * Keeps a bounded in-memory log of feedback lines and uploads it on demand. Each report or log
 * overload formats one line and passes it to add. add also writes the line to Logger2 and drops
 * the oldest line once 100 are held. report() snapshots and clears the buffer under the lock, then
 * posts the snapshot from the background executor. Lines sent are already removed whether or not
 * the upload succeeds.
 */
package com.norvabex.sspsdk.feedback;

import android.text.TextUtils;

import com.norvabex.sspsdk.adrequest.RequestConfig;
import com.norvabex.sspsdk.constant.AdEvent;
import com.norvabex.sspsdk.core.ad.AdOrder;
import com.norvabex.sspsdk.net.HttpUtils;
import com.norvabex.sspsdk.thread.ThreadManager;
import com.norvabex.sspsdk.util.Logger2;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The SDK's feedback log: the last lines of what happened to requests and ads, kept in memory
 * and uploaded to the pingback URL (as {"fb": [lines]}) by {@link #report()}.
 */
public final class FeedbackReporter {
    private static final FeedbackReporter INSTANCE = new FeedbackReporter();
    private static final int MAX_LINES = 100;
    /**
     * Guarded by its own monitor in both add and report().
     */
    private final List<String> lines = new ArrayList<>();

    private FeedbackReporter() {
    }

    public static FeedbackReporter getInstance() {
        return INSTANCE;
    }

    /** Uploads and empties the log. */
    public void report() {
        final JSONArray fb;
        synchronized (lines) {
            if (lines.isEmpty()) {
                return;
            }
            // The JSONArray copies the lines before the clear below, so the clear does not empty
            // what gets sent.
            fb = new JSONArray(lines);
            lines.clear();
        }
        ThreadManager.getBackgroundExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = HttpUtils.openConnection(RequestConfig.getPingbackUrl(), "POST", 5000, null);
                    conn.setDoOutput(true);
                    OutputStream out = conn.getOutputStream();
                    out.write(new JSONObject().put("fb", fb).toString().getBytes(StandardCharsets.UTF_8));
                    out.close();
                    // Reading the status makes the request complete. The response itself is
                    // ignored.
                    conn.getResponseCode();
                } catch (Exception e) {
                    Logger2.log("ssp_feedback", "upload: ", e);
                }
            }
        });
    }

    public void report(String id, String message) {
        add(id + " " + message);
    }

    public void report(AdOrder order, AdEvent event, Map<String, String> data) {
        // For example, order item id "42" with data {k=v} gives "42 <event> {k=v}". The data part
        // is left out when data is null.
        add(order.getOrderItemId() + " " + event + (data == null ? "" : " " + data));
    }

    public void reportById(String id, AdEvent event, Map<?, ?> data) {
        add(id + " " + event + (data == null ? "" : " " + data));
    }

    public void log(int slotId, Object... parts) {
        // Parts are joined with spaces through their toString: slot 7 with ("load", 3) gives "7
        // load 3".
        add(slotId + " " + TextUtils.join(" ", Arrays.asList(parts)));
    }

    private void add(String line) {
        Logger2.log("ssp_feedback", line);
        synchronized (lines) {
            // At 100 lines the oldest is removed first, so the list never holds more than
            // MAX_LINES.
            if (lines.size() >= MAX_LINES) {
                lines.remove(0);
            }
            lines.add(line);
        }
    }
}
