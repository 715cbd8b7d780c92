/*
 * Requests banner-type ads through ImageAd.load and hands every loaded ad to a native listener, or
 * relays the loader's error code and message unchanged.
 */
package com.norvabex.sspsdk.ad.nativead;

import android.content.Context;

import com.norvabex.sspsdk.IQYNative;
import com.norvabex.sspsdk.IQyAd;
import com.norvabex.sspsdk.QyAdSlot;
import com.norvabex.sspsdk.ad.ImageAd;
import com.norvabex.sspsdk.constant.AdSlotType;

import java.util.ArrayList;
import java.util.List;

/** Loads native (feed) ads: a banner request for as many as the slot's ad count. */
public final class NativeAdRequester {
    private NativeAdRequester() {
    }

    public static void load(Context context, QyAdSlot slot, final IQYNative.QYNativeAdListener listener) {
        ImageAd.load(context, slot, AdSlotType.BANNER, 1, new ImageAd.Loaded() {
            @Override
            public void onLoad(List<ImageAd> ads) {
                // Copying into a new ArrayList turns List<ImageAd> into the List<IQyAd> the
                // listener takes, since Java generics do not convert between element types.
                listener.onNativeAdLoad(new ArrayList<IQyAd>(ads));
            }

            @Override
            public void onError(int code, String message) {
                listener.onError(code, message);
            }
        });
    }
}
