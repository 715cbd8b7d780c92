package com.norvabex.sspsdk.constant;

/** What a click on an ad does, from the order's clickThroughType. */
public enum AdType {
    /**
     * UNKNOWN is not DEFAULT: ClickHandler opens nothing for UNKNOWN.
     */
    UNKNOWN, DEFAULT, DIRECT_DOWNLOAD, DEEPLINK, REGISTRATION
}
