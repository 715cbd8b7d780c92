/*
 * Requests one banner for a code id and channel through the SDK's loader, with a new
 * AdMainCallBack as the listener that AdMain registers on. ShowAd then places the loaded ad's view
 * across the bottom of AdMain's main view.
 */
package com.cocos.game.iqyAdManager;

import android.view.Gravity;
import android.widget.FrameLayout;

import com.norvabex.sspsdk.QyAdSlot;
import com.norvabex.sspsdk.QySdk;

/**
 * banner广告：加载后由 AdMain 显示在游戏底部
 */
public class AdBanner
{
    private static AdBanner instance;
    private AdMainCallBack m_callBack;

    public static AdBanner getInstance()
    {
        if (instance == null)
        {
            instance = new AdBanner();
        }
        return instance;
    }

    public AdMainCallBack LoadAd(String unitId, long channel)
    {
        // A new callback is made for each load, so ShowAd uses the latest request's ad.
        m_callBack = new AdMainCallBack();
        QySdk.createAdNative(AdMain.getInstance().getGameCtx())
                .loadBannerAd(QyAdSlot.newQyAdSlot().codeId(unitId).channelId(channel).build(), m_callBack);
        return m_callBack;
    }

    public void ShowAd()
    {
        // Full width, own height, pinned to the bottom; getAd is null until the load has
        // succeeded.
        AdMain.getInstance().getMainView().addView(m_callBack.getAd().getAdView(),
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }
}
