/*
 * Starts a reward video load through the SDK's load manager with a new AdMainCallBack, returned so
 * AdMain can register. ShowAd adds the view the callback took from the first loaded ad.
 */
package com.cocos.game.ksAdManager;

import com.kwad.sdk.api.KsAdSDK;

/**
 * 激励广告：加载、渲染后由 AdMain 显示在游戏之上
 */
public class AdReward {
    private static AdReward instance;
    private AdMainCallBack m_callBack;

    public static AdReward getInstance() {
        if (null == instance) {
            instance = new AdReward();
        }
        return instance;
    }

    public AdMainCallBack LoadAd(String unitId) {
        m_callBack = new AdMainCallBack();
        KsAdSDK.getLoadManager().loadRewardVideoAd(unitId, m_callBack);
        return m_callBack;
    }

    public void ShowAd() {
        AdMain.getInstance().getMainView().addView(m_callBack.getAdView());
    }
}
