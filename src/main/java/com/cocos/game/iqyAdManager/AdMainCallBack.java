/*
 * Adapts each ad-load listener of the SDK to AdMain's two-stage callbacks. Every ad kind's load
 * funnels into onAdLoad, which stores the ad between reporting LOAD and RENDER, and every failure
 * is reported as a LOAD error posted to the main thread.
 */
package com.cocos.game.iqyAdManager;

import android.os.Handler;
import android.os.Looper;

import com.norvabex.sspsdk.IQYNative;
import com.norvabex.sspsdk.IQyAd;
import com.norvabex.sspsdk.IQyBanner;

/**
 * AdMain 的回调：SDK 初始化，以及一次广告请求的 LOAD、RENDER 两个阶段。它也是交给 SDK 的加载监听，
 * 把 SDK 的结果转成这两个阶段，并保存加载到的广告供 ShowAd 展示。
 */
public class AdMainCallBack implements IQYNative.SplashAdListener, IQYNative.BannerAdListener,
        IQYNative.InterstitialAdListener, IQYNative.RewardVideoAdListener
{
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
        void onSuccess(LoadStatusType type, Object obj);

        void onError(LoadStatusType type, Object obj, int code, String msg);
    }

    /**
     * Only set by Handler in this class; nothing here calls it.
     */
    public SDKInitCallBack sdkInitCallBack;
    private AdLoadStatusCallBack m_adLoadStatusCallBack;
    private IQyAd m_ad;

    /**
     * The two overloads choose the slot by the callback's type; the load one must be set before
     * the SDK answers, since onAdLoad calls it without a check.
     */
    public void Handler(SDKInitCallBack callBack)
    {
        sdkInitCallBack = callBack;
    }

    public void Handler(AdLoadStatusCallBack callBack)
    {
        m_adLoadStatusCallBack = callBack;
    }

    /**
     * Null until a load succeeds; a banner comes back as IQyBanner, which is an IQyAd.
     */
    public IQyAd getAd()
    {
        return m_ad;
    }

    @Override
    public void onSplashAdLoad(IQyAd ad)
    {
        onAdLoad(ad);
    }

    @Override
    public void onBannerAdLoad(IQyBanner ad)
    {
        onAdLoad(ad);
    }

    @Override
    public void onInterstitialAdLoad(IQyAd ad)
    {
        onAdLoad(ad);
    }

    @Override
    public void onRewardVideoAdLoad(IQyAd ad)
    {
        onAdLoad(ad);
    }

    // 加载到的广告即可展示，SDK 没有单独的渲染步骤
    private void onAdLoad(IQyAd ad)
    {
        // The ad is stored before RENDER, so a RENDER handler that calls ShowAd at once finds it.
        m_adLoadStatusCallBack.onSuccess(LoadStatusType.LOAD, null);
        m_ad = ad;
        m_adLoadStatusCallBack.onSuccess(LoadStatusType.RENDER, null);
    }

    @Override
    public void onError(int code, String msg)
    {
        // 代码位为空时 SDK 在 LoadAd 返回之前就报错，那时 AdMain 还没登记回调，所以交给主线程稍后通知
        new Handler(Looper.getMainLooper()).post(() -> m_adLoadStatusCallBack.onError(LoadStatusType.LOAD, null, code, msg));
    }
}
