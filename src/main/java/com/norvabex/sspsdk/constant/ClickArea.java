package com.norvabex.sspsdk.constant;

/**
 * Where an ad was clicked. Tracking clicks ping the trackers; a click in the half-screen page is
 * only a stat; close areas close the ad; the app's own graphic and buttons also count as a
 * trueview on a pre-roll.
 */
public enum ClickArea {
    /**
     * Flags in order: code, tracking, stat, trueview. Only HALF_WEBVIEW is a stat click.
     * CLICK_AREA_PLAYER tracks but is not a trueview click.
     */
    CLOSE(1, false, false, false),
    NEGATIVE(2, false, false, false),
    HALF_WEBVIEW(3, false, true, false),
    DIRECT_ACTION_BTN(4, true, false, true),
    LAYER_GRAPHIC(5, true, false, true),
    GRAPHIC(6, true, false, true),
    BUTTON(7, true, false, true),
    CLICK_AREA_PLAYER(8, true, false, false);

    private final int code;
    private final boolean trackingClick;
    private final boolean statClick;
    private final boolean trueViewClick;

    ClickArea(int code, boolean trackingClick, boolean statClick, boolean trueViewClick) {
        this.code = code;
        this.trackingClick = trackingClick;
        this.statClick = statClick;
        this.trueViewClick = trueViewClick;
    }

    public int getCode() {
        return code;
    }

    public boolean isTrackingClick() {
        return trackingClick;
    }

    public boolean isStatClick() {
        return statClick;
    }

    public boolean isTrueViewClick() {
        return trueViewClick;
    }
}
