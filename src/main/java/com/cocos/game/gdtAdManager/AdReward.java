/*
 * Loads one rewarded ad through NativeExpressAD, with a fresh AdMainCallBack as its listener.
 * LoadAd returns that callback so AdMain can register its handlers, and ShowAd later adds the
 * callback's ad view to AdMain's main view.
 */
package com.cocos.game.gdtAdManager;

import com.qq.e.ads.nativ.NativeExpressAD;

/**
 * 激励广告：加载、渲染后由 AdMain 显示在游戏之上
 */
public class AdReward
{
    private static AdReward instance;
    private AdMainCallBack m_callBack;

    public static AdReward getInstance()
    {
        if (instance == null)
        {
            instance = new AdReward();
        }
        return instance;
    }

    public AdMainCallBack LoadAd(String unitId)
    {
        // Replaced on every load, so ShowAd always uses the latest request.
        m_callBack = new AdMainCallBack();
        new NativeExpressAD(AdMain.getInstance().getGameCtx(), unitId, m_callBack).loadAD(1);
        return m_callBack;
    }

    public void ShowAd()
    {
        AdMain.getInstance().getMainView().addView(m_callBack.getAdView());
    }
}
