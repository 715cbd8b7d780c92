package com.norvabex.sspsdk.constant;

/** A slot an ADN token is asked for. */
public class SlotParam {
    public final String id;
    /**
     * Both fields are final, so a SlotParam never changes once made.
     */
    public final int orientation;

    public SlotParam(String id, int orientation) {
        this.id = id;
        this.orientation = orientation;
    }
}
