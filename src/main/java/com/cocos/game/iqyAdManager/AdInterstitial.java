/*
 * Requests one interstitial for a code id with a new AdMainCallBack as listener and returns it for
 * AdMain's handlers. ShowAd hands the ad that callback saved to the SDK's own show.
 */
package com.cocos.game.iqyAdManager;

import android.app.Activity;

import com.norvabex.sspsdk.QyAdSlot;
import com.norvabex.sspsdk.QySdk;

/**
 * 插屏广告：加载后由 AdMain 交给 SDK 展示在游戏之上
 */
public class AdInterstitial
{
    private static AdInterstitial instance;
    private AdMainCallBack m_callBack;

    public static AdInterstitial getInstance()
    {
        if (instance == null)
        {
            instance = new AdInterstitial();
        }
        return instance;
    }

    public AdMainCallBack LoadAd(String unitId)
    {
        m_callBack = new AdMainCallBack();
        QySdk.createAdNative(AdMain.getInstance().getGameCtx())
                .loadInterstitialAd(QyAdSlot.newQyAdSlot().codeId(unitId).build(), m_callBack);
        return m_callBack;
    }

    public void ShowAd()
    {
        // The game context must be an Activity, and getAd stays null until the RENDER stage has
        // been reported.
        m_callBack.getAd().show((Activity) AdMain.getInstance().getGameCtx());
    }
}
