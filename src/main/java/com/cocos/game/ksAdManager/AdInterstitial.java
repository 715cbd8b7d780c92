/*
 * Starts an interstitial load through the SDK's load manager with a new AdMainCallBack, returned
 * so AdMain can register. ShowAd adds the view that callback took from the first loaded ad to
 * AdMain's main view.
 */
package com.cocos.game.ksAdManager;

import com.kwad.sdk.api.KsAdSDK;

/**
 * 插屏广告：加载、渲染后由 AdMain 显示在游戏之上
 */
public class AdInterstitial {
    private static AdInterstitial instance;
    private AdMainCallBack m_callBack;

    public static AdInterstitial getInstance() {
        if (null == instance) {
            instance = new AdInterstitial();
        }
        return instance;
    }

    public AdMainCallBack LoadAd(String unitId) {
        m_callBack = new AdMainCallBack();
        KsAdSDK.getLoadManager().loadInterstitialAd(unitId, m_callBack);
        return m_callBack;
    }

    public void ShowAd() {
        AdMain.getInstance().getMainView().addView(m_callBack.getAdView());
    }
}
