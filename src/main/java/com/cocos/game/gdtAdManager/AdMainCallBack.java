package com.cocos.game.gdtAdManager;

import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;

import java.util.List;

/**
 * The callbacks of AdMain: the SDK's start, and the LOAD and RENDER stages of one ad request. It
 * is also the listener handed to the SDK, turning its answers into those stages and keeping the
 * rendered ad view for the ad's ShowAd.
 */
public class AdMainCallBack implements NativeExpressAD.NativeExpressADListener
{
    /**
     * LOAD comes when the SDK answers with ads. RENDER comes once the first ad's view has
     * rendered, and getAdView stays null until then.
     */
    public enum LoadStatusType
    {
        LOAD, RENDER
    }

    public interface SDKInitCallBack
    {
        void onSuccess();

        void onError(int code, String msg);
    }

    public interface AdLoadStatusCallBack
    {
        void onSuccess(LoadStatusType state, Object obj);

        void onError(LoadStatusType state, Object obj, int code, String msg);
    }

    /**
     * Public and set through Handler; nothing in this class calls it.
     */
    public SDKInitCallBack sdkInitCallBack;
    /**
     * Must be set before the SDK answers, because every SDK callback below calls it.
     */
    private AdLoadStatusCallBack m_adLoadStatusCallBack;
    private NativeExpressADView m_adView;

    public void Handler(SDKInitCallBack callBack)
    {
        sdkInitCallBack = callBack;
    }

    public void Handler(AdLoadStatusCallBack callBack)
    {
        m_adLoadStatusCallBack = callBack;
    }

    public NativeExpressADView getAdView()
    {
        return m_adView;
    }

    @Override
    public void onADLoaded(List<NativeExpressADView> views)
    {
        // LOAD is reported before rendering starts, so the caller hears LOAD, then RENDER, for the
        // same ad.
        m_adLoadStatusCallBack.onSuccess(LoadStatusType.LOAD, null);
        // Only the first view is rendered, matching the single ad that LoadAd asks for.
        views.get(0).render();
    }

    @Override
    public void onNoAD(AdError error)
    {
        // A failed request ends at LOAD, and RENDER is never reported for it.
        m_adLoadStatusCallBack.onError(LoadStatusType.LOAD, null, error.getErrorCode(), error.getErrorMsg());
    }

    @Override
    public void onRenderSuccess(NativeExpressADView view)
    {
        m_adView = view;
        m_adLoadStatusCallBack.onSuccess(LoadStatusType.RENDER, null);
    }
}
