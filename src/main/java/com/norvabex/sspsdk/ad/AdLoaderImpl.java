/*
 * Turns each ad-type load call into a request and hands the result back to the caller's listener.
 * Each method first checks the slot's code id through rejectInvalidCodeId. It then either hands
 * off to a type-specific loader (splash, banner, interstitial, native) or builds an AdRequest for
 * the slot and ad type, sends it, and maps the returned AdRuleChecker to the listener's success or
 * error call. Banner, full-screen errors, roll and most reward results reach the listener through
 * ThreadManager's executor. The only state is the Context given at construction, which is passed
 * to every loader, handler and view created here.
 */
package com.norvabex.sspsdk.ad;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.norvabex.sspsdk.IQYNative;
import com.norvabex.sspsdk.IQyBanner;
import com.norvabex.sspsdk.QyAdSlot;
import com.norvabex.sspsdk.ad.banner.BannerAdLoader;
import com.norvabex.sspsdk.ad.fullscreen.FullScreenAdHandler;
import com.norvabex.sspsdk.core.ad.AdOrder;
import com.norvabex.sspsdk.core.ad.AdRuleChecker;
import com.norvabex.sspsdk.ad.nativead.NativeAdRequester;
import com.norvabex.sspsdk.adrequest.AdRequest;
import com.norvabex.sspsdk.adrequest.AdRequestCallback;
import com.norvabex.sspsdk.card.RewardVideoAdData;
import com.norvabex.sspsdk.card.RewardVideoAdView;
import com.norvabex.sspsdk.ad.roll.RollAdView;
import com.norvabex.sspsdk.ad.splash.SplashAdLoader;
import com.norvabex.sspsdk.component.webview.ApkFileUtils;
import com.norvabex.sspsdk.constant.AdSlotType;
import com.norvabex.sspsdk.feedback.FeedbackReporter;
import com.norvabex.sspsdk.ssp.callback.AdErrorCallback;
import com.norvabex.sspsdk.thread.ThreadManager;
import com.norvabex.sspsdk.util.Logger2;

import java.util.List;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class AdLoaderImpl implements IQYNative {

    private final Context context;

    @Override
    public void loadSplashAd(@NonNull QyAdSlot qyAdSlot, @NonNull SplashAdListener adListener) {
        // Apps whose id starts with "qc_" skip the code id check for splash ads. Every other app
        // gets error 6 on an empty code id, and no load is started.
        if (!DeviceInfo.isQcAppId() && rejectInvalidCodeId(qyAdSlot.getCodeId(), adListener)) {
            return;
        }
        qyAdSlot.getCodeId();
        new SplashAdLoader(context).load(qyAdSlot, adListener);
    }

    @Override
    public void loadFullScreenAd(@NonNull QyAdSlot adSlot,
                                 @NonNull FullScreenAdListener fullScreenAdListener) {
        // As with splash, the empty code id check applies only to apps without a "qc_" id.
        if (!DeviceInfo.isQcAppId() && rejectInvalidCodeId(adSlot.getCodeId(), fullScreenAdListener)) {
            return;
        }
        adSlot.getCodeId();
        // Full-screen requests always ask for an ADN token. Reward requests ask for one only for
        // "qc_" apps.
        AdRequest.newBuilder().setAdType(AdSlotType.FULL_SCREEN).setNeedAdnToken(true).setSlot(adSlot).setCallback(new AdRequestCallback() {
            @Override
            public void onError(final int code, @NonNull final String msg) {
                // If posting the error to the executor throws, the failure is only logged, and the
                // listener is not told.
                try {
                    ThreadManager.getExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            fullScreenAdListener.onError(code, msg);
                        }
                    });
                } catch (Throwable e) {
                    Logger2.log("ssp_sdk", "loadPauseAd onError: ", e);
                }
            }

            @Override
            public void onSuccess(@NonNull AdRuleChecker adRuleChecker) {
                // All success handling, including the listener's load or error call, is left to
                // FullScreenAdHandler.
                FullScreenAdHandler.handle(adSlot, adRuleChecker, context, fullScreenAdListener);
            }
        }).build().send();
    }

    @Override
    public void loadBannerAd(@NonNull QyAdSlot qyAdSlot, @NonNull BannerAdListener bannerAdListener) {
        // Banner, interstitial, roll and reward loads check the code id for every app, "qc_" ones
        // included.
        if (rejectInvalidCodeId(qyAdSlot.getCodeId(), bannerAdListener)) {
            return;
        }
        qyAdSlot.getCodeId();
        // The caller's listener is wrapped so that both its load and error calls are re-posted to
        // ThreadManager's executor rather than run where BannerAdLoader makes them.
        BannerAdLoader.load(context, qyAdSlot, new BannerAdListener() {
            @Override
            public void onBannerAdLoad(final IQyBanner iQyBanner) {
                ThreadManager.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        bannerAdListener.onBannerAdLoad(iQyBanner);
                    }
                });
            }

            @Override
            public void onError(final int code, final String message) {
                ThreadManager.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        bannerAdListener.onError(code, message);
                    }
                });
            }
        });
    }

    @Override
    public void loadInterstitialAd(@NonNull QyAdSlot adSlot, @NonNull final InterstitialAdListener listener) {
        if (rejectInvalidCodeId(adSlot.getCodeId(), listener)) {
            return;
        }
        // Only the first ad in the loaded list is delivered. Unlike banner, both callbacks reach
        // the listener directly, without the executor.
        ImageAd.load(context, adSlot, AdSlotType.INTERSTITIAL, 0, new ImageAd.Loaded() {
            @Override
            public void onLoad(List<ImageAd> ads) {
                listener.onInterstitialAdLoad(ads.get(0));
            }

            @Override
            public void onError(int code, String message) {
                listener.onError(code, message);
            }
        });
    }

    @Override
    public void loadNativeAd(@NonNull QyAdSlot adSlot, @NonNull QYNativeAdListener adListener) {
        if (!DeviceInfo.isQcAppId() && rejectInvalidCodeId(adSlot.getCodeId(), adListener)) {
            return;
        }
        // The caller's listener goes straight to NativeAdRequester, so every native callback comes
        // from there.
        NativeAdRequester.load(context, adSlot, adListener);
    }

    @Override
    public void loadRollAd(@NonNull final QyAdSlot adSlot, @NonNull final RollAdListener rollAdListener) {
        if (rejectInvalidCodeId(adSlot.getCodeId(), rollAdListener)) {
            return;
        }
        adSlot.getCodeId();
        AdRequest.newBuilder().setSlot(adSlot).setAdType(AdSlotType.ROLL).setCallback(new AdRequestCallback() {
            @Override
            public void onError(final int code, @NonNull final String msg) {
                ThreadManager.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        rollAdListener.onError(code, msg);
                    }
                });
            }

            @Override
            public void onSuccess(@NonNull AdRuleChecker adRuleChecker) {
                final RollAdView rollAdView = new RollAdView(context, adRuleChecker, adSlot);
                // A RollAdView whose inner roll view is null counts as a failure, and the listener
                // gets error 4 instead of the view.
                if (rollAdView.getRollView() != null) {
                    ThreadManager.getExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            rollAdListener.onRollAdLoad(rollAdView);
                        }
                    });
                } else {
                    ThreadManager.getExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            rollAdListener.onError(4, "ad view create error.");
                        }
                    });
                }
            }
        }).build().send();
    }

    @Override
    public void loadRewardVideoAd(@NonNull final QyAdSlot adSlot, @NonNull final RewardVideoAdListener rewardVideoAdListener) {
        if (rejectInvalidCodeId(adSlot.getCodeId(), rewardVideoAdListener)) {
            return;
        }
        adSlot.getCodeId();

        // A feedback report is sent before each reward request, whether or not the request later
        // succeeds.
        FeedbackReporter.getInstance().report();

        AdRequest.newBuilder().setSlot(adSlot).setAdType(AdSlotType.REWARD)
                .setNeedAdnToken(DeviceInfo.isQcAppId())
                .setCallback(new AdRequestCallback() {
                    @Override
                    public void onError(final int code, @NonNull final String msg) {
                        ThreadManager.getExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                rewardVideoAdListener.onError(code, msg);
                            }
                        });
                    }

                    @Override
                    public void onSuccess(@NonNull AdRuleChecker adRuleChecker) {
                        final Context context = AdLoaderImpl.this.context;
                        List<AdOrder> adOrders = adRuleChecker.getOrders();
                        // Only the first order is used. A null or empty order list leads to the
                        // no-ad error, posted through the executor.
                        AdOrder order = (adOrders != null && adOrders.size() > 0) ? adOrders.get(0) : null;
                        if (order == null) {
                            ThreadManager.getExecutor().execute(new NoAdErrorRunnable(rewardVideoAdListener));
                        } else {
                            // Download orders go to a RewardVideoAdView, which is given the
                            // listener itself. Other orders are wrapped with the slot's video
                            // orientation into RewardVideoAdData and delivered through the
                            // executor.
                            if (order.isDownloadAd()) {
                                new RewardVideoAdView(context, adSlot, order, rewardVideoAdListener);
                            } else {
                                final RewardVideoAdData rewardVideoAdData = new RewardVideoAdData(
                                        adSlot, adSlot.getVideoAdOrientation(), order);
                                ThreadManager.getExecutor().execute(new RewardVideoAdRunnable(rewardVideoAdListener, rewardVideoAdData));
                            }
                        }
                    }
                }).build().send();
    }

    /**
     * Returns true, after sending error 6, only when the code id is empty and a callback is
     * present. A null callback makes it return false whatever the code id.
     */
    private boolean rejectInvalidCodeId(String codeId, AdErrorCallback errorCallback) {
        if (ApkFileUtils.isEmpty(codeId) && errorCallback != null) {
            errorCallback.onError(6, "code id or load callback is null");
            return true;
        }
        return false;
    }

    public AdLoaderImpl(Context context) {
        this.context = context;
    }
}
