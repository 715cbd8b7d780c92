/*
 * Requests banner orders through ImageAd.load and relays the outcome: success passes the first
 * loaded ad to the banner listener, and failure passes the loader's code and message on unchanged.
 */
package com.norvabex.sspsdk.ad.banner;

import android.content.Context;

import com.norvabex.sspsdk.IQYNative;
import com.norvabex.sspsdk.QyAdSlot;
import com.norvabex.sspsdk.ad.ImageAd;
import com.norvabex.sspsdk.constant.AdSlotType;

import java.util.List;

/** Loads a banner: the first order of a banner request (which asks for one). */
public final class BannerAdLoader {
    private BannerAdLoader() {
    }

    public static void load(Context context, QyAdSlot slot, final IQYNative.BannerAdListener listener) {
        // Nothing here switches threads, so the listener hears on whatever thread ImageAd invokes
        // these callbacks on.
        ImageAd.load(context, slot, AdSlotType.BANNER, 0, new ImageAd.Loaded() {
            @Override
            public void onLoad(List<ImageAd> ads) {
                listener.onBannerAdLoad(ads.get(0));
            }

            @Override
            public void onError(int code, String message) {
                listener.onError(code, message);
            }
        });
    }
}
