package com.norvabex.sspsdk.core.ad;

import com.norvabex.sspsdk.tracking.TrackingEvent2;

import java.util.List;

/** A tracker of an order: the URLs it wants pinged for an event. */
public interface TrackingSource {
    /**
     * The URLs to ping for the event; TrackingConfig returns an empty list, not null, when there
     * are none.
     */
    List<String> getTrackingUrls(TrackingEvent2 event, AdOrder order);

    /** The URLs handed on with a download (its tunnel data), pinged when the download gets there. */
    List<String> getTunnelUrls(TrackingEvent2 event, AdOrder order);
}
