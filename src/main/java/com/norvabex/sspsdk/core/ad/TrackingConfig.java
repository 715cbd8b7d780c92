/*
 * Gives a tracker's URLs for an event only when the event's type is in events and its name is a
 * key of urlMap. The value there may be a single URL string or a JSON array of URLs. Tunnel URLs
 * are the same list.
 */
package com.norvabex.sspsdk.core.ad;

import com.norvabex.sspsdk.tracking.TrackingEvent2;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/** A tracker given as event name → URL or URL array, for the events it is enabled for. */
public class TrackingConfig implements TrackingSource {
    final Collection<Integer> events = new HashSet<>();
    Map<String, Object> urlMap;

    @Override
    public List<String> getTrackingUrls(TrackingEvent2 event, AdOrder order) {
        List<String> urls = new ArrayList<>();
        // A null urlMap, or an event that is not enabled, gives null. Null matches neither branch
        // below, so the caller gets an empty list, never null.
        Object value = urlMap == null || !events.contains(event.getType()) ? null : urlMap.get(event.getEventName());
        if (value instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                // Unlike the single-string case below, empty entries in an array are kept.
                urls.add(((JSONArray) value).optString(i));
            }
        } else if (value instanceof String && !((String) value).isEmpty()) {
            urls.add((String) value);
        }
        return urls;
    }

    @Override
    public List<String> getTunnelUrls(TrackingEvent2 event, AdOrder order) {
        // Builds a new list on each call, so callers may change it freely.
        return getTrackingUrls(event, order);
    }
}
