package com.cocos.game.sigmobAdManager;

import android.view.View;

import com.sigmob.windad.natives.WindNativeUnifiedAd;

/**
 * The callbacks of AdMain: the SDK's start, and the LOAD and RENDER stages of one ad request. It
 * is also the listener handed to the SDK, turning its answers into those stages and keeping the
 * rendered ad view for the ad's ShowAd.
 */
public class AdMainCallBack implements WindNativeUnifiedAd.NativeAdLoadListener {
    public enum LoadStatusType {
        LOAD, RENDER
    }

    public interface SDKInitCallBack {
        void onSuccess();

        void onError(int code, String msg);
    }

    public interface AdLoadStatusCallBack {
        void onSuccess(LoadStatusType type, Object data);

        void onError(LoadStatusType type, Object data, int code, String msg);
    }

    public SDKInitCallBack sdkInitCallBack;
    private AdLoadStatusCallBack m_adLoadStatusCallBack;
    /**
     * Null until onAdLoad, and it stays null after an error.
     */
    private View m_adView;

    public void Handler(SDKInitCallBack callBack) {
        sdkInitCallBack = callBack;
    }

    public void Handler(AdLoadStatusCallBack callBack) {
        m_adLoadStatusCallBack = callBack;
    }

    public View getAdView() {
        return m_adView;
    }

    @Override
    public void onAdLoad(View adView) {
        // The SDK hands over a ready view, so LOAD and RENDER are reported together. The view is
        // stored between them so RENDER listeners find it.
        m_adLoadStatusCallBack.onSuccess(LoadStatusType.LOAD, null);
        m_adView = adView;
        m_adLoadStatusCallBack.onSuccess(LoadStatusType.RENDER, null);
    }

    @Override
    public void onAdError(int code, String msg) {
        // Errors always end at LOAD, and RENDER is never reported for them.
        m_adLoadStatusCallBack.onError(LoadStatusType.LOAD, null, code, msg);
    }
}
