/*
 * Loads a csj splash ad and later adds its rendered view over the game. ShowAd relies on the
 * latest LoadAd's callback, whose view appears only after RENDER success.
 */
package com.cocos.game.csjAdManager;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdSdk;

/** The splash ad: loaded and rendered, then shown over the game by AdMain. */
public class AdSplash {
    private static AdSplash instance;
    private AdMainCallBack m_callBack;

    public static AdSplash getInstance() {
        if (instance == null) {
            instance = new AdSplash();
        }
        return instance;
    }

    public AdMainCallBack LoadAd(String unitId) {
        m_callBack = new AdMainCallBack();
        // The shared callback is passed as the SDK listener and returned for handler registration.
        TTAdSdk.getAdManager().createAdNative(AdMain.getInstance().getGameCtx())
                .loadSplashAd(new AdSlot.Builder().setCodeId(unitId).build(), m_callBack);
        return m_callBack;
    }

    public void ShowAd() {
        // Adds the view with the main view's default layout parameters.
        AdMain.getInstance().getMainView().addView(m_callBack.getAdView());
    }
}
