package com.kwad.sdk.api;

import android.text.TextUtils;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Kuaishou's ad loader; the ad service is not rebuilt. Each kind loads one plain ad
 * on the main thread, or answers an error when the SDK has not started or the position id is
 * empty.
 */
public class KsLoadManager {
    public interface FeedAdListener {
        void onError(int code, String msg);

        void onFeedAdLoad(List<KsFeedAd> ads);
    }

    public void loadSplashScreenAd(String posId, FeedAdListener listener) {
        load("开屏广告", posId, listener);
    }

    public void loadInterstitialAd(String posId, FeedAdListener listener) {
        load("插屏广告", posId, listener);
    }

    public void loadRewardVideoAd(String posId, FeedAdListener listener) {
        load("激励视频广告", posId, listener);
    }

    private void load(final String kind, final String posId, final FeedAdListener listener) {
        KsAdSDK.MAIN.post(() -> {
            if (!KsAdSDK.started) {
                listener.onError(40002, "sdk not started");
            } else if (TextUtils.isEmpty(posId)) {
                listener.onError(40003, "empty position id");
            } else {
                listener.onFeedAdLoad(Collections.singletonList(new KsFeedAd(kind + " " + posId)));
            }
        });
    }
}
