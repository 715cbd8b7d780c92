package com.norvabex.sspsdk.constant;

/**
 * Ad slot kinds. The slot type is sent as "y" and added to the request flag as "ys"; the value
 * names a stat event that has no name of its own; the platform type is the internal-mode "y".
 */
public enum AdSlotType {
    /**
     * The slot type and platform type carry the same number, once as an int and once as a string.
     * getCode and getSlotType return the same value.
     */
    UNKNOW(0, "unknown", "0"),
    SPLASH(1, "splash", "1"),
    ROLL(2, "roll", "2"),
    BANNER(3, "banner", "3"),
    REWARD(4, "reward", "4"),
    INNERNATIVEREWARD(5, "inner_native_reward", "5"),
    FULL_SCREEN(6, "full_screen", "6"),
    INTERSTITIAL(7, "interstitial", "7");

    private final int slotType;
    private final String value;
    private final String platformType;

    AdSlotType(int slotType, String value, String platformType) {
        this.slotType = slotType;
        this.value = value;
        this.platformType = platformType;
    }

    public int getSlotType() {
        return slotType;
    }

    public int getCode() {
        return slotType;
    }

    public String getValue() {
        return value;
    }

    public String getPlatformType() {
        return platformType;
    }
}
