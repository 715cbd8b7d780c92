package com.norvabex.sspsdk.core.feature;

/** The download pre-record of direct-download ads (AdEventReporter): on. */
public final class FeatureSwitch {
    private FeatureSwitch() {
    }

    /**
     * Always true; nothing here can switch the pre-record off.
     */
    public static boolean isEnabled() {
        return true;
    }
}
