package com.bytedance.sdk.openadsdk;

/** Stand-in for Pangle's ad request: the ad unit (code id) to load. */
public class AdSlot {
    String codeId;

    public static class Builder {
        private final AdSlot slot = new AdSlot();

        public Builder setCodeId(String codeId) {
            slot.codeId = codeId;
            return this;
        }

        public AdSlot build() {
            return slot;
        }
    }
}
