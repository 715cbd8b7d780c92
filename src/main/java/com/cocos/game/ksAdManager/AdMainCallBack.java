package com.cocos.game.ksAdManager;

import android.view.View;

import com.kwad.sdk.api.KsFeedAd;
import com.kwad.sdk.api.KsLoadManager;

import java.util.List;

/**
 * The callbacks of AdMain: the SDK's start, and the LOAD and RENDER stages of one ad request. It
 * is also the listener handed to the SDK, turning its answers into those stages and keeping the
 * rendered ad view for the ad's ShowAd.
 */
public class AdMainCallBack implements KsLoadManager.FeedAdListener {
    public enum LoadStatusType {
        LOAD, RENDER
    }

    public interface SDKInitCallBack {
        void onSuccess();

        void onError(int errorCode, String errorMsg);
    }

    public interface AdLoadStatusCallBack {
        void onSuccess(LoadStatusType type, Object data);

        void onError(LoadStatusType type, Object data, int errorCode, String errorMsg);
    }

    public SDKInitCallBack sdkInitCallBack;
    private AdLoadStatusCallBack m_adLoadStatusCallBack;
    /**
     * Set only from a non-empty answer; null until then.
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
    public void onError(int errorCode, String errorMsg) {
        m_adLoadStatusCallBack.onError(LoadStatusType.LOAD, null, errorCode, errorMsg);
    }

    @Override
    public void onFeedAdLoad(List<KsFeedAd> ads) {
        // A null or empty list is reported as a LOAD error with code -1, so LOAD success always
        // has a view to follow.
        if (ads == null || ads.isEmpty()) {
            m_adLoadStatusCallBack.onError(LoadStatusType.LOAD, null, -1, "no ad loaded");
            return;
        }
        m_adLoadStatusCallBack.onSuccess(LoadStatusType.LOAD, null);
        // Only the first ad is used, and its view is built with the game context. It is stored
        // before RENDER so RENDER listeners can read it.
        m_adView = ads.get(0).getFeedView(AdMain.getInstance().getGameCtx());
        m_adLoadStatusCallBack.onSuccess(LoadStatusType.RENDER, null);
    }
}
