package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.text.TextUtils;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Pangle's ad loader; the ad service is not rebuilt. Each kind loads one plain
 * express ad on the main thread, or answers an error when the SDK has not started or the code id
 * is empty.
 */
public class TTAdNative {
    public interface NativeExpressAdListener {
        void onError(int code, String msg);

        void onNativeExpressAdLoad(List<TTNativeExpressAd> ads);
    }

    private final Context context;

    TTAdNative(Context context) {
        this.context = context;
    }

    public void loadSplashAd(AdSlot slot, NativeExpressAdListener listener) {
        load("开屏广告", slot, listener);
    }

    public void loadBannerExpressAd(AdSlot slot, NativeExpressAdListener listener) {
        load("横幅广告", slot, listener);
    }

    public void loadInteractionExpressAd(AdSlot slot, NativeExpressAdListener listener) {
        load("插屏广告", slot, listener);
    }

    public void loadRewardVideoAd(AdSlot slot, NativeExpressAdListener listener) {
        load("激励视频广告", slot, listener);
    }

    private void load(final String kind, final AdSlot slot, final NativeExpressAdListener listener) {
        TTAdSdk.MAIN.post(() -> {
            if (!TTAdSdk.started) {
                listener.onError(4001, "sdk not started");
            } else if (TextUtils.isEmpty(slot.codeId)) {
                listener.onError(40004, "empty code id");
            } else {
                listener.onNativeExpressAdLoad(Collections.singletonList(new TTNativeExpressAd(context, kind + " " + slot.codeId)));
            }
        });
    }
}
