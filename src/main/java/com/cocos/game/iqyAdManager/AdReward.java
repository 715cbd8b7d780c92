/*
 * Requests one reward video for a code id and channel with a new AdMainCallBack as listener,
 * returned for AdMain's handlers. ShowAd hands the saved ad to the SDK's show over the game.
 */
package com.cocos.game.iqyAdManager;

import android.app.Activity;

import com.norvabex.sspsdk.QyAdSlot;
import com.norvabex.sspsdk.QySdk;

/**
 * 激励广告：加载后由 AdMain 交给 SDK 展示在游戏之上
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

    public AdMainCallBack LoadAd(String unitId, long channel)
    {
        m_callBack = new AdMainCallBack();
        QySdk.createAdNative(AdMain.getInstance().getGameCtx())
                .loadRewardVideoAd(QyAdSlot.newQyAdSlot().codeId(unitId).channelId(channel).build(), m_callBack);
        return m_callBack;
    }

    public void ShowAd()
    {
        // The game context must be an Activity, and getAd stays null until the load succeeds.
        m_callBack.getAd().show((Activity) AdMain.getInstance().getGameCtx());
    }
}
