package com.norvabex.sspsdk;

import androidx.annotation.NonNull;

import com.norvabex.sspsdk.ad.roll.RollAdView;
import com.norvabex.sspsdk.ssp.callback.AdErrorCallback;

import java.util.List;

/**
 * Loads ads of each kind for a slot. A load ends in its listener, on the main thread: the ad,
 * or onError with a code (1 network, 2 bad answer, 3 slot unknown to the server, 4 invalid ad,
 * 5 no ad, 6 no code id).
 */
public interface IQYNative {

    /**
     * The listener must be non-null, since it is the only way the result comes back.
     */
    void loadSplashAd(@NonNull QyAdSlot slot, @NonNull SplashAdListener listener);

    void loadFullScreenAd(@NonNull QyAdSlot slot, @NonNull FullScreenAdListener listener);

    void loadBannerAd(@NonNull QyAdSlot slot, @NonNull BannerAdListener listener);

    void loadInterstitialAd(@NonNull QyAdSlot slot, @NonNull InterstitialAdListener listener);

    void loadNativeAd(@NonNull QyAdSlot slot, @NonNull QYNativeAdListener listener);

    void loadRollAd(@NonNull QyAdSlot slot, @NonNull RollAdListener listener);

    void loadRewardVideoAd(@NonNull QyAdSlot slot, @NonNull RewardVideoAdListener listener);

    /**
     * Every listener gets onError from AdErrorCallback, so one object can implement several
     * listeners and share its error handling.
     */
    interface SplashAdListener extends AdErrorCallback {
        void onSplashAdLoad(IQyAd ad);
    }

    interface FullScreenAdListener extends AdErrorCallback {
        void onFullScreenAdLoad(IQyAd ad);
    }

    interface BannerAdListener extends AdErrorCallback {
        /**
         * IQyBanner extends IQyAd, so a handler taking IQyAd accepts a banner too.
         */
        void onBannerAdLoad(IQyBanner ad);
    }

    interface InterstitialAdListener extends AdErrorCallback {
        void onInterstitialAdLoad(IQyAd ad);
    }

    interface QYNativeAdListener extends AdErrorCallback {
        /**
         * This is the only kind answered with a list of ads.
         */
        void onNativeAdLoad(List<IQyAd> ads);
    }

    interface RollAdListener extends AdErrorCallback {
        /**
         * Roll ads come as their own view type, not as an IQyAd.
         */
        void onRollAdLoad(RollAdView ad);
    }

    interface RewardVideoAdListener extends AdErrorCallback {
        void onRewardVideoAdLoad(IQyAd ad);
    }

    /** What happens to a shown ad; onError reports a failure to show or play it. */
    interface AdInteractionListener extends AdErrorCallback {
        void onAdShow();

        void onAdClick();

        /** Closed by the user, skipped, or over (a splash's time). */
        void onAdClose();

        /** A video ad played to its end. */
        void onVideoComplete();

        /** A reward video was watched long enough for its reward. */
        void onRewardVerify();
    }
}
