/*
 * Bridges ad requests from the game script to the TTAdSdk and reports each outcome back through
 * JsbBridgeCallback. A single shared AdMain instance holds the game context, the full-screen
 * FrameLayout and the SDK init flag. For "initAd", handlerAd sets the context, registers an init
 * callback, then calls SDK_Init and SDK_StartLoad. For the four ad kinds, it asks the matching
 * singleton to load an ad, then attaches a status handler that shows the ad once it has rendered.
 * Results reach the script under the interface name as the key: "1" or the handler's value on
 * success, and an empty string on failure.
 */
package com.cocos.game.csjAdManager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTCustomController;
import com.cocos.game.JsbBridgeCallback;
import com.cocos.game.Logger;

/**
 * Holds the shared SDK state; callers reach it through getInstance rather than by construction.
 */
public class AdMain {
    @SuppressLint ("StaticFieldLeak")
    private static AdMain instance = null;
    public interface ShowAd {
        void showAd();
    }

    private Context m_ctx;

    private final AdMainCallBack m_adMainCallBack = new AdMainCallBack();

    private boolean m_isInit;

    private FrameLayout m_frameLayout;

    /**
     * Creates the instance lazily on the first call, so every later call returns the same object
     * and its stored context and layout.
     */
    public static AdMain getInstance() {
        if (instance == null) {
            instance = new AdMain();
        }
        return instance;
    }

    /**
     * Enables debug logging first so that DebugPrintI in the start callbacks actually logs.
     * SDK_StartLoad runs even when SDK_Init returns early.
     */
    private void initAdHandler(final Context context, final String callbackKey, final String appId) {
        AdMain adMain = AdMain.getInstance();
        adMain.setDebugLogEnable(true);
        adMain.setGameCtx(context);
        adMain.setAdMainCallBack(new AdMainCallBack.SDKInitCallBack() {
            @Override
            public void onError(int code, String msg) {
                String jsonStr = String.format("Android: csj \u52a0\u8f7dSDK\u9519\u8bef code: %s, msg: %s", code, msg);
                Logger.d("", jsonStr);
                // An empty string tells the script that init failed; "1" in onSuccess means it
                // succeeded.
                JsbBridgeCallback.getInstance().sendToScript(callbackKey, "");
            }

            @Override
            public void onSuccess() {
                JsbBridgeCallback.getInstance().sendToScript(callbackKey, "1");
            }
        });
        adMain.SDK_Init(appId);
        adMain.SDK_StartLoad();
    }

    /**
     * Success is acted on only at the RENDER stage: showAd runs, then the script gets the
     * handler's value, or "1" when that value is null. Successes at other stages are ignored.
     * Errors are always logged, but only LOAD and RENDER errors send "" to the script.
     */
    private void loadAdHandler(AdMainCallBack adMainCallBack, final String callbackKey, final ShowAd showAd) {
        adMainCallBack.Handler(new AdMainCallBack.AdLoadStatusCallBack() {
            @Override
            public void onSuccess(AdMainCallBack.LoadStatusType loadStatusType, Object o) {
                if (loadStatusType == AdMainCallBack.LoadStatusType.RENDER) {
                    showAd.showAd();
                    JsbBridgeCallback.getInstance().sendToScript(callbackKey, o == null ? "1" : String.valueOf(o));
                }
            }

            @Override
            public void onError(AdMainCallBack.LoadStatusType loadStatusType, Object o, int code, String msg) {
                String jsonStr = String.format("Android: csj \u52a0\u8f7dAD\u9519\u8bef obj: %s", JSON.toJSONString(o));
                Logger.d("", jsonStr);
                jsonStr = String.format("Android: csj \u52a0\u8f7dAD\u9519\u8bef code: %s, msg: %s", code, msg);
                Logger.d("", jsonStr);
                if (loadStatusType == AdMainCallBack.LoadStatusType.LOAD || loadStatusType == AdMainCallBack.LoadStatusType.RENDER) {
                    JsbBridgeCallback.getInstance().sendToScript(callbackKey, "");
                }
            }
        });
    }

    /**
     * The interfaceName doubles as the callback key, so the script must listen under the same name
     * it called with, for example "bannerAd".
     */
    public void handlerAd(final Context context, final String interfaceName, final JSONObject jsonData) {
        if (TextUtils.equals(interfaceName, "initAd")) {// initAD
            initAdHandler(context, interfaceName, jsonData.getString("appId"));
            return;
        }

        // other
        AdMainCallBack adMainCallBack;
        ShowAd showAd;
        if (TextUtils.equals(interfaceName, "splashAd")) { // 开屏广告
            final String unitId = jsonData.getString("unitId");

            adMainCallBack = AdSplash.getInstance().LoadAd(unitId);

            showAd = new ShowAd() {
                @Override
                public void showAd() {
                    AdSplash.getInstance().ShowAd();
                }
            };
        } else if (TextUtils.equals(interfaceName, "bannerAd")) { // banner广告
            final String unitId = jsonData.getString("unitId");

            adMainCallBack = AdBanner.getInstance().LoadAd(unitId);
            showAd = new ShowAd() {
                @Override
                public void showAd() {
                    AdBanner.getInstance().ShowAd();
                }
            };
        } else if (TextUtils.equals(interfaceName, "interstitialAd")) { // 插屏广告
            final String unitId = jsonData.getString("unitId");

            adMainCallBack = AdInterstitial.getInstance().LoadAd(unitId);
            showAd = new ShowAd() {
                @Override
                public void showAd() {
                    AdInterstitial.getInstance().ShowAd();
                }
            };
        } else if (TextUtils.equals(interfaceName, "rewardedVideoAd")) { // rewarded广告
            final String unitId = jsonData.getString("unitId");
            adMainCallBack = AdReward.getInstance().LoadAd(unitId);
            showAd = new ShowAd() {
                @Override
                public void showAd() {
                    AdReward.getInstance().ShowAd();
                }
            };
        } else {
            // An unrecognised interfaceName returns without sending anything back to the script.
            return;
        }
        loadAdHandler(adMainCallBack, interfaceName, showAd);
    }


    public void setDebugLogEnable(boolean isEnable) {
        m_debugLog = isEnable;
    }

    private boolean m_debugLog;

    public Context getGameCtx() {
        return m_ctx;
    }

    public void setGameCtx(Context context) {
        m_ctx = context;
    }

    /**
     * The start callbacks in SDK_StartLoad read sdkInitCallBack from this same m_adMainCallBack,
     * so this must be set before SDK_StartLoad for results to be reported.
     */
    public void setAdMainCallBack(AdMainCallBack.SDKInitCallBack adMainCallBack) {
        m_adMainCallBack.Handler(adMainCallBack);
    }

    /**
     * Returns silently if a previous start already succeeded, if no context is set, or if appId is
     * null or empty. m_isInit is set only by the start callbacks, never here.
     */
    public void SDK_Init(String appId) {
        if (m_isInit) return;
        if (m_ctx == null) return;
        if (TextUtils.isEmpty(appId)) return;

        // 初始化穿山甲广告sdk
        TTAdSdk.init(m_ctx,
                new TTAdConfig.Builder()
                        .appId(appId)
                        .useMediation(true)
                        .debug(true)
                        .customController(new TTCustomController() {})
                        .build());

        //创建并获取主view
        FrameLayout frameLayout = CreateAndGetFrameLayout();
        // The parent check keeps the shared layout from being added twice. The cast requires m_ctx
        // to be an Activity.
        if (frameLayout.getParent() == null) {
            ((Activity) m_ctx).addContentView(frameLayout, getLayoutFull());
        }
    }

    /**
     * Builds the layout on first use with m_ctx, so setGameCtx must be called before this; later
     * calls return the same object.
     */
    public FrameLayout CreateAndGetFrameLayout() {
        if (m_frameLayout == null) {
            m_frameLayout = new FrameLayout(m_ctx);
        }
        return m_frameLayout;
    }

    /**
     * Returns null until CreateAndGetFrameLayout or SDK_Init has run.
     */
    public FrameLayout getMainView() {
        return m_frameLayout;
    }

    /**
     * m_isInit becomes true only on success and false on failure, so a failed start lets a later
     * SDK_Init call initialize again.
     */
    public void SDK_StartLoad() {
        TTAdSdk.start(new TTAdSdk.Callback() {
            @Override
            public void fail(int code, String msg) {
                DebugPrintI("Android: csj \u52a0\u8f7dSDK\u9519\u8bef code: %s, msg: %s", code, msg);
                m_isInit = false;
                if (m_adMainCallBack.sdkInitCallBack != null) {
                    m_adMainCallBack.sdkInitCallBack.onError(code, msg);
                }
            }

            @Override
            public void success() {
                DebugPrintI("Android: csj \u52a0\u8f7dSDK\u6210\u529f");
                m_isInit = true;
                if (m_adMainCallBack.sdkInitCallBack != null) {
                    m_adMainCallBack.sdkInitCallBack.onSuccess();
                }
            }
        });
    }


    /**
     * MATCH_PARENT in both directions makes the container cover the whole content area.
     */
    public FrameLayout.LayoutParams getLayoutFull() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        return params;
    }


    /**
     * getRealSize gives the full display size, system bars included, for example 1080 by 2400 on
     * such a phone. Returns null when the window manager or the display is unavailable.
     */
    public Point getScreen() {
        WindowManager wm = (WindowManager) m_ctx.getSystemService(Context.WINDOW_SERVICE);
        Point screenSize;
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            screenSize = new Point();
            if (display != null) {
                display.getRealSize(screenSize);
                DebugPrintI("getscreenSize xy\uff1a" + screenSize.x + " " + screenSize.y);
            } else {
                DebugPrintE("getSystemService display = null");
                return null;
            }
        } else {
            DebugPrintE("getSystemService wm = null");
            return null;
        }
        return screenSize;
    }

    /**
     * The message is formatted only when debug logging is on, so disabled calls skip String.format
     * entirely.
     */
    public void DebugPrintE(String fmt, Object... obj) {
        if (m_debugLog) {
            String jsonStr = String.format(fmt, obj);
            Logger.e("", jsonStr);
        }
    }

    /**
     * Same as DebugPrintE but logs at info level.
     */
    public void DebugPrintI(String fmt, Object... obj) {
        if (m_debugLog) {
            String jsonStr = String.format(fmt, obj);
            Logger.i("", jsonStr);
        }
    }
}
