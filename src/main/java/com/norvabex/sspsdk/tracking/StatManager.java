/*
 * Builds stat records as JSON strings, keeps them in an in-memory queue and sends them in batches.
 * Mixer outcomes come from a TrackingEvent, with HTTP status and cost when a callback is given;
 * order events come from an AdOrder, with its ids, its status extra and string data. Both paths
 * end in add, which appends ReportParams of the given config, or of the fallback stored by
 * setAdConfig, closes the object and queues it under the queue's lock. Nothing is sent until
 * flush, which empties the queue into one array body and posts it on the background pool.
 */
package com.norvabex.sspsdk.tracking;

import com.norvabex.sspsdk.adrequest.RequestConfig;
import com.norvabex.sspsdk.core.ad.AdConfig;
import com.norvabex.sspsdk.core.ad.AdOrder;
import com.norvabex.sspsdk.net.AdRequestListener;
import com.norvabex.sspsdk.net.HttpUtils;
import com.norvabex.sspsdk.thread.ThreadManager;
import com.norvabex.sspsdk.util.Logger2;

import org.json.JSONStringer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stat pingbacks: each event is queued as one JSON object (its own fields and the ReportParams
 * of its request) and a flush posts the queue to the pingback URL as an array.
 */
public final class StatManager {
    private static final StatManager INSTANCE = new StatManager();
    private final List<String> queue = new ArrayList<>();
    /**
     * Written by setAdConfig and read by add on any thread; volatile so add sees the latest
     * fallback.
     */
    private volatile AdConfig adConfig;

    private StatManager() {
    }

    public static StatManager getInstance() {
        return INSTANCE;
    }

    /** The request stats fall back to when an order has none. */
    public void setAdConfig(AdConfig config) {
        // A null config is ignored, so flush(null) and later calls keep the previous fallback.
        if (config != null) {
            adConfig = config;
        }
    }

    /** A mixer request's outcome. */
    public void report(StatEventType type, TrackingEvent event, AdRequestListener.Callback callback, AdConfig config) {
        // Any exception while building, such as a null category, drops only this record and is
        // logged as an error.
        try {
            JSONStringer w = new JSONStringer().object();
            w.key("t").value(type.name()).key("ad").value(event.adId).key("nm").value(event.name)
                    .key("y").value(event.category.getSlotType()).key("pl").value(event.placement)
                    .key("tk").value(event.token);
            // Without a callback the hs and hc keys are left out.
            if (callback != null) {
                w.key("hs").value(callback.status).key("hc").value(callback.costMillis);
            }
            // Extras are written as keys of their own, after the fixed ones.
            if (event.extras != null) {
                for (Map.Entry<String, Object> e : event.extras.entrySet()) {
                    w.key(e.getKey()).value(e.getValue());
                }
            }
            add(w, config);
        } catch (Exception e) {
            Logger2.error("ssp_stat", "report", e);
        }
    }

    public void report(StatEventType type, AdOrder order) {
        reportWithData(type, order, null);
    }

    public void reportStatistic(StatEventType type, AdOrder order, Map<String, String> data) {
        reportWithData(type, order, data);
    }

    /** An order's event, with the order's ids, its status extra and the given data. */
    public void reportWithData(StatEventType type, AdOrder order, Map<String, String> data) {
        try {
            JSONStringer w = new JSONStringer().object();
            w.key("t").value(type.name()).key("oi").value(order.getOrderItemId())
                    .key("ci").value(order.getCreativeId()).key("se").value(order.getStatusExtra(type));
            if (data != null) {
                for (Map.Entry<String, String> e : data.entrySet()) {
                    w.key(e.getKey()).value(e.getValue());
                }
            }
            // The order's config is used; when it is null, add falls back to the stored one.
            add(w, order.getAdConfig());
        } catch (Exception e) {
            Logger2.error("ssp_stat", "report", e);
        }
    }

    private void add(JSONStringer w, AdConfig config) throws Exception {
        // ReportParams must write into the still-open object before endObject closes it.
        new ReportParams(config != null ? config : adConfig).toJson(w);
        w.endObject();
        // Reports and flush can run on different threads, so the list is only touched under this
        // lock.
        synchronized (queue) {
            queue.add(w.toString());
        }
    }

    public void flush(AdConfig config) {
        // The new fallback only affects records added later; queued ones already hold their
        // params.
        setAdConfig(config);
        flush();
    }

    /** Posts the queued stats, off the caller's thread. */
    public void flush() {
        final String body;
        // The body is built and the queue cleared under one lock, so a record added meanwhile goes
        // into the next batch. For example, queued {a} and {b} give "[{a},{b}]".
        synchronized (queue) {
            if (queue.isEmpty()) {
                return;
            }
            body = "[" + android.text.TextUtils.join(",", queue) + "]";
            queue.clear();
        }
        ThreadManager.getBackgroundExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // The pingback URL is read on the pool thread when the post runs.
                post(RequestConfig.getPingbackUrl(), body);
            }
        });
    }

    static void post(String url, String body) {
        try {
            HttpURLConnection conn = HttpUtils.openConnection(url, "POST", 5000, null);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(body.getBytes(StandardCharsets.UTF_8));
            out.close();
            // Reading the response code completes the request; its value is not checked.
            conn.getResponseCode();
            conn.disconnect();
        } catch (Exception e) {
            // Logger2.log prints only at level 0; the batch is not queued again.
            Logger2.log("ssp_stat", url, e);
        }
    }
}
