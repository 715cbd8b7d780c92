package com.cocos.game.csjAdManager;

import android.view.View;

import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;

import java.util.List;

/**
 * The callbacks of AdMain: the SDK's start, and the LOAD and RENDER stages of one ad request. It
 * is also the listener handed to the SDK, turning its answers into those stages and keeping the
 * rendered ad view for the ad's ShowAd.
 */
public class AdMainCallBack implements TTAdNative.NativeExpressAdListener, TTNativeExpressAd.ExpressAdInteractionListener {
    public enum LoadStatusType {
        LOAD, RENDER
    }

    public interface SDKInitCallBack {
        void onSuccess();

        void onError(int code, String msg);
    }

    public interface AdLoadStatusCallBack {
        void onSuccess(LoadStatusType loadStatusType, Object o);

        void onError(LoadStatusType loadStatusType, Object o, int code, String msg);
    }

    public SDKInitCallBack sdkInitCallBack;
    private AdLoadStatusCallBack m_adLoadStatusCallBack;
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
    public void onError(int code, String msg) {
        // The SDK's load error is reported as a LOAD failure with no object.
        m_adLoadStatusCallBack.onError(LoadStatusType.LOAD, null, code, msg);
    }

    @Override
    public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
        // LOAD success is reported before rendering starts; RENDER follows through
        // onRenderSuccess.
        m_adLoadStatusCallBack.onSuccess(LoadStatusType.LOAD, null);
        // Only the first ad of the list is used, and this object hears its render result.
        ads.get(0).setExpressInteractionListener(this);
        ads.get(0).render();
    }

    @Override
    public void onRenderSuccess(View view, float width, float height) {
        // The view is kept before RENDER is reported, so a ShowAd from that callback finds it.
        m_adView = view;
        m_adLoadStatusCallBack.onSuccess(LoadStatusType.RENDER, null);
    }
}
