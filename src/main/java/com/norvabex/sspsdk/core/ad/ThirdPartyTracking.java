package com.norvabex.sspsdk.core.ad;

import com.norvabex.sspsdk.tracking.TrackingEvent2;
import com.norvabex.sspsdk.util.DataUtils;

import org.json.JSONObject;

/** The advertiser's own trackers: the order's transparentEventUrls, for every event. */
class ThirdPartyTracking extends TrackingConfig {
    ThirdPartyTracking(JSONObject order) {
        urlMap = DataUtils.toMap(order.optJSONObject("transparentEventUrls"));
        // Every event is enabled, so which ones fire depends only on the event names present in
        // urlMap.
        for (TrackingEvent2 event : TrackingEvent2.values()) {
            events.add(event.getType());
        }
    }
}
