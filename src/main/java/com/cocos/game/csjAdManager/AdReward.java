/*
 * Loads a csj rewarded video and later adds its view over the game. Only the latest LoadAd's
 * callback is kept, and it holds a view only after RENDER success.
 */
package com.cocos.game.csjAdManager;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdSdk;

/** The rewarded video ad: loaded and rendered, then shown over the game by AdMain. */
public class AdReward {
    private static AdReward instance;
    private AdMainCallBack m_callBack;

    public static AdReward getInstance() {
        if (instance == null) {
            instance = new AdReward();
        }
        return instance;
    }

    public AdMainCallBack LoadAd(String unitId) {
        m_callBack = new AdMainCallBack();
        // The same callback object is both the listener handed to the SDK and the value returned
        // to the caller.
        TTAdSdk.getAdManager().createAdNative(AdMain.getInstance().getGameCtx())
                .loadRewardVideoAd(new AdSlot.Builder().setCodeId(unitId).build(), m_callBack);
        return m_callBack;
    }

    public void ShowAd() {
        // Adds the view with the main view's default layout parameters.
        AdMain.getInstance().getMainView().addView(m_callBack.getAdView());
    }
}
