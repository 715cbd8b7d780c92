/*
 * Loads a csj banner ad and later attaches its rendered view to AdMain's main view. The singleton
 * keeps only the callback of the latest LoadAd, so ShowAd shows the most recent load. The callback
 * holds the view only after it has reported RENDER success.
 */
package com.cocos.game.csjAdManager;

import android.view.Gravity;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdSdk;

/** The banner ad: loaded and rendered, then shown along the bottom of the game by AdMain. */
public class AdBanner {
    private static AdBanner instance;
    private AdMainCallBack m_callBack;

    public static AdBanner getInstance() {
        if (instance == null) {
            instance = new AdBanner();
        }
        return instance;
    }

    public AdMainCallBack LoadAd(String unitId) {
        // Each load replaces the previous callback. It is returned so the caller can register its
        // handlers through Handler.
        m_callBack = new AdMainCallBack();
        TTAdSdk.getAdManager().createAdNative(AdMain.getInstance().getGameCtx())
                .loadBannerExpressAd(new AdSlot.Builder().setCodeId(unitId).build(), m_callBack);
        return m_callBack;
    }

    public void ShowAd() {
        // Full width and content height, with Gravity.BOTTOM pinning the banner to the bottom edge
        // of the main view.
        AdMain.getInstance().getMainView().addView(m_callBack.getAdView(),
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }
}
