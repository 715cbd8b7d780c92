/*
 * Loads a splash ad for a stored context: ImageAd.load is asked for splash-type orders, and the
 * first loaded ad, or the loader's error code and message, goes to the splash listener.
 */
package com.norvabex.sspsdk.ad.splash;

import android.content.Context;

import com.norvabex.sspsdk.IQYNative;
import com.norvabex.sspsdk.QyAdSlot;
import com.norvabex.sspsdk.ad.ImageAd;
import com.norvabex.sspsdk.constant.AdSlotType;

import java.util.List;

/** Loads a splash ad: the first order of a splash request. */
public class SplashAdLoader {
    private final Context context;

    /**
     * The context is kept for every later load call on this loader.
     */
    public SplashAdLoader(Context context) {
        this.context = context;
    }

    public void load(QyAdSlot slot, final IQYNative.SplashAdListener listener) {
        ImageAd.load(context, slot, AdSlotType.SPLASH, 0, new ImageAd.Loaded() {
            @Override
            public void onLoad(List<ImageAd> ads) {
                listener.onSplashAdLoad(ads.get(0));
            }

            @Override
            public void onError(int code, String message) {
                listener.onError(code, message);
            }
        });
    }
}
