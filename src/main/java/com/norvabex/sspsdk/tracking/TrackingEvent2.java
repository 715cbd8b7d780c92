package com.norvabex.sspsdk.tracking;

/** The events trackers hear of; each has its bit in an order's tracked flags. */
public enum TrackingEvent2 {
    TRACKING_IMPRESSION("impression"),
    TRACKING_START("start"),
    TRACKING_1Q("firstQuartile"),
    TRACKING_MID("midpoint"),
    TRACKING_3Q("thirdQuartile"),
    TRACKING_COMPLETE("complete"),
    TRACKING_CLICK("click"),
    TRACKING_CLOSE("close"),
    TRACKING_TRUEVIEW("trueview"),
    TRACKING_INCENTIVETASK("incentiveTask"),
    TRACKING_CONVERSION("conversion"),
    TRACKING_DOWNLOAD("download"),
    TRACKING_DOWNLOADED("downloaded"),
    TRACKING_INSTALLED("installed");

    private final String eventName;

    TrackingEvent2(String eventName) {
        this.eventName = eventName;
    }

    /**
     * One bit per constant in declaration order. A long holds up to 64 of them, and reordering
     * changes flags already stored.
     */
    public long getFlag() {
        return 1L << ordinal();
    }

    /**
     * The same position as the flag's bit.
     */
    public int getType() {
        return ordinal();
    }

    /** The event's key in tracker and tunnel JSON. */
    public String getEventName() {
        return eventName;
    }
}
