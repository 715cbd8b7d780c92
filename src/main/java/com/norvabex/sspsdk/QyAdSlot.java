package com.norvabex.sspsdk;

import java.util.UUID;

/** What the app asks for: one ad position (code id) and the options of its requests. */
public final class QyAdSlot {
    private final String codeId;
    /**
     * A fresh random key for each slot built. Reusing a slot keeps its key and interstitial
     * session; building a new one starts another.
     */
    private final String slotKey = UUID.randomUUID().toString();
    private final long channelId;
    private final int videoAdOrientation;
    private final String mediaExtra;
    private final boolean supportPreRequest;
    private final int adDuration;
    private final int adCount;
    private final boolean rewardVerify;
    private final int rewardAmount;
    private final boolean supportDeepLink;
    private String slotRequestId;
    // interstitial requests of this slot: their index and whether one is a preload
    private int rix;
    /**
     * 0 or 1. It is 1 only after preloadInterstitial on a slot built with supportPreRequest.
     */
    private int pt;

    /**
     * Copies the builder's values, so later builder calls don't reach a built slot. One builder
     * can make several slots, each with its own key.
     */
    private QyAdSlot(Builder b) {
        codeId = b.codeId;
        channelId = b.channelId;
        videoAdOrientation = b.videoAdOrientation;
        mediaExtra = b.mediaExtra;
        supportPreRequest = b.supportPreRequest;
        adDuration = b.adDuration;
        adCount = b.adCount;
        rewardVerify = b.rewardVerify;
        rewardAmount = b.rewardAmount;
        supportDeepLink = b.supportDeepLink;
    }

    public static Builder newQyAdSlot() {
        return new Builder();
    }

    public String getCodeId() {
        return codeId;
    }

    /** Names this slot object to the server; new for each slot built. */
    public String getSlotKey() {
        return slotKey;
    }

    public void setSlotRequestId(String id) {
        slotRequestId = id;
    }

    /** {@code Long.MIN_VALUE} when not set. */
    public long getChannelId() {
        return channelId;
    }

    /** 1 portrait, 2 landscape. */
    public int getVideoAdOrientation() {
        return videoAdOrientation;
    }

    public String getMediaExtra() {
        return mediaExtra;
    }

    public boolean isSupportPreRequest() {
        return supportPreRequest;
    }

    public int getAdDuration() {
        return adDuration;
    }

    public int getAdCount() {
        return adCount;
    }

    public boolean isRewardVerify() {
        return rewardVerify;
    }

    public int getRewardAmount() {
        return rewardAmount;
    }

    public boolean isSupportDeepLink() {
        return supportDeepLink;
    }

    /** Before each interstitial request: a new one starts as no preload. */
    public void resetInterstitial() {
        // Clears only pt, while rix keeps counting.
        pt = 0;
    }

    /** Counts the interstitial request; it is a preload when the slot asks for those. */
    public void preloadInterstitial() {
        // Grows by one per call and is never reset, so it counts every interstitial request of
        // this slot object: after three calls it is 3.
        rix++;
        pt = supportPreRequest ? 1 : 0;
    }

    public int getRix() {
        return rix;
    }

    public int getPt() {
        return pt;
    }

    /** The interstitial session: this slot. */
    public String getSi() {
        return slotKey;
    }

    /** Content the ad plays beside (video, album, episode): none in a game. */
    public String getSei() {
        // Always null here, as are the video and album ids.
        return null;
    }

    public String getVideoId() {
        return null;
    }

    public String getAlbumId() {
        return null;
    }

    public static final class Builder {
        private String codeId;
        /**
         * Long.MIN_VALUE means no channel, so a real channel cannot use that value.
         */
        private long channelId = Long.MIN_VALUE;
        /**
         * Defaults are portrait, one ad and deep links allowed; everything else is off or zero.
         */
        private int videoAdOrientation = 1;
        private String mediaExtra;
        private boolean supportPreRequest;
        private int adDuration;
        private int adCount = 1;
        private boolean rewardVerify;
        private int rewardAmount;
        private boolean supportDeepLink = true;

        public Builder codeId(String value) {
            codeId = value;
            return this;
        }

        public Builder channelId(long value) {
            channelId = value;
            return this;
        }

        public Builder videoAdOrientation(int value) {
            videoAdOrientation = value;
            return this;
        }

        /** A JSON object of the app's own extras. */
        public Builder mediaExtra(String value) {
            mediaExtra = value;
            return this;
        }

        public Builder supportPreRequest(boolean value) {
            supportPreRequest = value;
            return this;
        }

        /** Seconds of roll ads wanted. */
        public Builder adDuration(int value) {
            adDuration = value;
            return this;
        }

        public Builder adCount(int value) {
            adCount = value;
            return this;
        }

        public Builder rewardVerify(boolean value) {
            rewardVerify = value;
            return this;
        }

        public Builder rewardAmount(int value) {
            rewardAmount = value;
            return this;
        }

        public Builder supportDeepLink(boolean value) {
            supportDeepLink = value;
            return this;
        }

        public QyAdSlot build() {
            return new QyAdSlot(this);
        }
    }
}
