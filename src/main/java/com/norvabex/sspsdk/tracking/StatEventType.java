package com.norvabex.sspsdk.tracking;

/** Stat (pingback) events; bit is each one's flag in an order's stat bits. */
public enum StatEventType {
    MIXER_TIMEOUT, MIXER_HTTP_ERROR, MIXER_PARSE_ERROR, MIXER_SUCCESS,
    AD_START, AD_1Q, AD_MID, AD_3Q, AD_COMPLETE, AD_REWARD,
    ST_VIDEO_PLAY_DURATION, ST_CLICK, ST_CLOSE,
    CREATIVE_LOADING, CREATIVE_SUCCESS, CREATIVE_HTTP_ERROR, CREATIVE_HTTP_TIMEOUT;

    /**
     * bit is the position in declaration order, so inserting or reordering constants changes every
     * later flag.
     */
    public final int bit = ordinal();
}
