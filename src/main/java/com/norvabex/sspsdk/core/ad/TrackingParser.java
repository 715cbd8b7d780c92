package com.norvabex.sspsdk.core.ad;

import com.norvabex.sspsdk.tracking.TrackingEvent2;
import com.norvabex.sspsdk.util.DataUtils;

import org.json.JSONObject;

/** Reads one named tracker of an order's iqiyiTracking. */
final class TrackingParser {
    private TrackingParser() {
    }

    /** null when the tracker is absent; otherwise enabled for each event it names. */
    static TrackingConfig parse(String key, JSONObject tracking) {
        JSONObject json = tracking.optJSONObject(key);
        if (json == null) {
            return null;
        }
        TrackingConfig config = new TrackingConfig();
        // The whole object becomes the URL map; keys that name no event are kept but never looked
        // up.
        config.urlMap = DataUtils.toMap(json);
        // An event is enabled when its name is a key, even if the value there is empty.
        for (TrackingEvent2 event : TrackingEvent2.values()) {
            if (json.has(event.getEventName())) {
                config.events.add(event.getType());
            }
        }
        return config;
    }
}
