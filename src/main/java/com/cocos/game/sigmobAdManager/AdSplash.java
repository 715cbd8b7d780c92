/*
 * Loads a native unified ad for the unit id with a new AdMainCallBack as listener, returned for
 * AdMain's handlers. ShowAd adds the view the callback received to AdMain's main view.
 */
package com.cocos.game.sigmobAdManager;

import com.sigmob.windad.natives.WindNativeUnifiedAd;

/**
 * 开屏广告：加载、渲染后由 AdMain 显示在游戏之上
 */
public class AdSplash {
    private static AdSplash instance;
    private AdMainCallBack m_callBack;

    public static AdSplash getInstance() {
        if (instance == null){
            instance = new AdSplash();
        }
        return instance;
    }

    public AdMainCallBack LoadAd(String unitId) {
        m_callBack = new AdMainCallBack();
        new WindNativeUnifiedAd(AdMain.getInstance().getGameCtx(), unitId).loadAd(m_callBack);
        return m_callBack;
    }

    public void ShowAd() {
        AdMain.getInstance().getMainView().addView(m_callBack.getAdView());
    }
}
