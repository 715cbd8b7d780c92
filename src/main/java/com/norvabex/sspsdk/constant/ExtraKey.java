package com.norvabex.sspsdk.constant;

/** Keys of the extra data an event carries; tracking pings send them as lower-case query names. */
public enum ExtraKey {
    /**
     * Renaming a constant changes the query name it is sent under, for example key_click_area.
     */
    KEY_AD_VIEW_RECT, KEY_TOKEN_VIEW_COORDINATE, KEY_TRUEVIEW_TYPE, KEY_DOWNLOAD_TYPE, KEY_REAL_APK_NAME, KEY_CLICK_AREA
}
