/*
 * Loads a gdt express banner and later pins its rendered view to the bottom of AdMain's main view.
 * Only the latest LoadAd's callback is kept, and it holds the view only after RENDER success.
 */
package com.cocos.game.gdtAdManager;

import android.view.Gravity;
import android.widget.FrameLayout;

import com.qq.e.ads.nativ.NativeExpressAD;

/**
 * banner广告：加载、渲染后由 AdMain 显示在游戏底部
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

    public AdMainCallBack LoadAd(String unitId)
    {
        m_callBack = new AdMainCallBack();
        // loadAD(1) asks for a single ad. The callback renders the first view in the list it gets
        // back.
        new NativeExpressAD(AdMain.getInstance().getGameCtx(), unitId, m_callBack).loadAD(1);
        return m_callBack;
    }

    public void ShowAd()
    {
        // Full width and content height, pinned to the bottom edge with Gravity.BOTTOM.
        AdMain.getInstance().getMainView().addView(m_callBack.getAdView(),
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }
}
