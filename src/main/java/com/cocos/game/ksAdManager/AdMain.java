/*
 * Dispatches ad requests that arrive from the game script by name: "initAd" configures and starts
 * KsAdSDK, while splash, interstitial and rewarded requests load through their singleton ad
 * classes and report back. One lazily created instance holds the game context, the debug-log flag,
 * the init flag and a full-screen FrameLayout that is attached to the Activity as the ad
 * container. Outcomes go back through JsbBridgeCallback.sendToScript under the same callback name,
 * with "" for failure and "1" or the load data for success. setGameCtx must run before SDK_Init,
 * CreateAndGetFrameLayout or getScreen, since each of them uses the stored context.
 */
package com.cocos.game.ksAdManager;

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
import com.cocos.game.JsbBridgeCallback;
import com.cocos.game.Logger;
import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsInitCallback;
import com.kwad.sdk.api.SdkConfig;

public class AdMain {

    /**
     * The singleton keeps a Context alive through m_ctx, which is why the static-field-leak lint
     * warning is suppressed.
     */
    @SuppressLint("StaticFieldLeak")
    private static AdMain instance = null;
    private boolean m_debugLog;
    /**
     * Written only by the SDK start callback: true after onSuccess and false again after onFail.
     */
    private boolean m_isInit;
    private String appId = "";
    private Context m_ctx;
    private FrameLayout m_frameLayout;
    /**
     * Holds the init callback that the SDK start callback forwards its result to.
     */
    private final AdMainCallBack m_adMainCallBack = new AdMainCallBack();

    /**
     * Always turns debug logging on, stores the context and registers a callback that maps SDK
     * start success to "1" and failure to "". It then calls SDK_Init and SDK_StartLoad.
     * SDK_StartLoad runs even when SDK_Init returned early, and in that case it uses whatever
     * appId was stored before.
     */
    private void initAdHandler(final Context context, final String callbackName, final String appID) {

        final AdMain adMain = getInstance();
        adMain.setDebugLogEnable(true);
        adMain.setGameCtx(context);
        adMain.setAdMainCallBack(new AdMainCallBack.SDKInitCallBack() {

            @Override
            public void onError(int errorCode, String errorMsg) {
                JsbBridgeCallback.getInstance().sendToScript(callbackName, "");
            }

            @Override
            public void onSuccess() {
                JsbBridgeCallback.getInstance().sendToScript(callbackName, "1");
            }
        });

        adMain.SDK_Init(appID);
        adMain.SDK_StartLoad();
    }

    /**
     * Only a RENDER success shows the ad and answers the script, so a LOAD success sends nothing
     * back. Errors of LOAD or RENDER type answer ""; errors of any other type are only logged.
     */
    private void loadAdHandler(final AdMainCallBack adMainCallBack, final String callbackName, final ShowAd showAdAction) {
        adMainCallBack.Handler(new AdMainCallBack.AdLoadStatusCallBack() {

            @Override
            public void onSuccess(AdMainCallBack.LoadStatusType type, java.lang.Object data) {
                if (type == AdMainCallBack.LoadStatusType.RENDER) {

                    showAdAction.showAd();
                    // A null payload becomes "1"; otherwise its string form is sent, so a payload
                    // of 5 is sent as "5".
                    JsbBridgeCallback.getInstance().sendToScript(callbackName, data == null ? "1" : String.valueOf(data));
                }
            }

            @Override
            public void onError(AdMainCallBack.LoadStatusType type, java.lang.Object data, int errorCode, String errorMsg) {
                DebugPrintI("Android: ks 加载AD错误 obj: %s", JSON.toJSONString(data));
                DebugPrintI("Android: ks 加载AD错误 code: %s, msg: %s", errorCode, errorMsg);

                if (type == AdMainCallBack.LoadStatusType.LOAD || type == AdMainCallBack.LoadStatusType.RENDER) {
                    JsbBridgeCallback.getInstance().sendToScript(callbackName, "");
                }
            }
        });
    }

    public static AdMain getInstance() {
        if (null == instance) {
            instance = new AdMain();
        }

        return instance;
    }

    public interface ShowAd {
        void showAd();
    }

    /**
     * Created on first use from m_ctx, then the same instance is returned on every later call.
     */
    public FrameLayout CreateAndGetFrameLayout() {
        if (null == m_frameLayout) {
            m_frameLayout = new FrameLayout(m_ctx);
        }
        return m_frameLayout;
    }

    /**
     * The message goes through String.format only when debug logging is on, so a bad format string
     * fails only in that case.
     */
    public void DebugPrintE(String str, Object... args) {
        if (this.m_debugLog) {
            Logger.e("", String.format(str, args));
        }
    }

    public void DebugPrintI(String str, Object... args) {
        if (this.m_debugLog) {
            Logger.i("", String.format(str, args));
        }
    }

    public void SDK_Init(String appid) {
        if (this.m_isInit) {
            return;
        }
        if (null == this.m_ctx) {
            return;
        }
        if (TextUtils.isEmpty(appid)) {
            return;
        }

        // A call with a live context and a non-empty id stores the id and attaches the shared
        // full-screen ad container unless it is already attached; later calls return at the
        // m_isInit check only after the SDK start callback reported success.
        this.appId = appid;
        FrameLayout frameLayout = this.CreateAndGetFrameLayout();
        if (frameLayout.getParent() == null) {
            ((Activity) this.m_ctx).addContentView(frameLayout, this.getLayoutFull());
        }
    }

    /**
     * Builds the config from the stored appId and calls init and start each time it is invoked.
     * The start result arrives later through the callback below.
     */
    public void SDK_StartLoad() {
        //初始化SDK配置后调用start启动SDK
        final SdkConfig config = new SdkConfig.Builder().appId(this.appId).setStartCallback(new KsInitCallback() {

            //初始化失败回调：失败原因和错误信息
            @Override
            public void onFail(int error, String msg) {
                DebugPrintI("Android: ks 加载SDK错误 code:%s, msg: %s", error, msg);
                // Clearing the flag lets a later SDK_Init store the id and attach the container
                // again.
                m_isInit = false;

                if (m_adMainCallBack.sdkInitCallBack != null) {
                    m_adMainCallBack.sdkInitCallBack.onError(error, msg);
                }
            }

            //初始化成功回调
            @Override
            public void onSuccess() {
                DebugPrintI("Android: ks 加载SDK成功");
                m_isInit = true;

                if (m_adMainCallBack.sdkInitCallBack != null) {
                    m_adMainCallBack.sdkInitCallBack.onSuccess();
                }
            }
        }).build();

        KsAdSDK.init(this.m_ctx, config);
        KsAdSDK.start();
    }

    public Context getGameCtx() {
        return m_ctx;
    }

    /**
     * 设置广告位屏幕方向全屏显示
     */
    public FrameLayout.LayoutParams getLayoutFull() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        return params;
    }

    public FrameLayout getMainView() {
        return m_frameLayout;
    }

    /**
     * Returns the display's real size in pixels, or null when the WindowManager or the default
     * display is missing.
     */
    public Point getScreen() {
        Point point = null;
        WindowManager wm = (WindowManager) this.m_ctx.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            point = new Point();
            if (display != null) {
                display.getRealSize(point);
                DebugPrintI("getscreenSize xy：" + point.x + " " + point.y);
            } else {
                DebugPrintE("getSystemService display = null");
                // Reset so that the caller sees null rather than an empty 0,0 point.
                point = null;
            }
        } else {
            DebugPrintE("getSystemService wm = null");
        }
        return point;
    }

    /**
     * data must be non-null for "initAd" and the three ad names, because their ids are read from
     * it. "bannerAd" and unknown names return without calling the script back.
     */
    public void handlerAd(final Context context, final String callbackName, JSONObject data) {

        if (TextUtils.equals(callbackName, "initAd")) {
            initAdHandler(context, callbackName, data.getString("appId"));
            return;
        }

        AdMainCallBack adMainCallBack = null;
        ShowAd action = null;

        if (TextUtils.equals(callbackName, "splashAd")) {
            final String unitId = data.getString("unitId");
            adMainCallBack = AdSplash.getInstance().LoadAd(unitId);
            action = () -> AdSplash.getInstance().ShowAd();
        } else if (TextUtils.equals(callbackName, "bannerAd")) {
            DebugPrintI("Android: ks 不支持 %s", "banner");
            return;
        } else if (TextUtils.equals(callbackName, "interstitialAd")) {
            final String unitId = data.getString("unitId");
            adMainCallBack = AdInterstitial.getInstance().LoadAd(unitId);
            action = () -> AdInterstitial.getInstance().ShowAd();
        } else if (TextUtils.equals(callbackName, "rewardedVideoAd")) {
            final String unitId = data.getString("unitId");
            adMainCallBack = AdReward.getInstance().LoadAd(unitId);
            action = () -> AdReward.getInstance().ShowAd();
        } else {
            return;
        }

        // Both arguments are non-null here, because every branch that leaves them unset has
        // already returned.
        loadAdHandler(adMainCallBack, callbackName, action);
    }

    /**
     * Replaces any init callback that was set earlier, so only the latest "initAd" caller hears
     * the SDK start result.
     */
    public void setAdMainCallBack(AdMainCallBack.SDKInitCallBack callback) {
        this.m_adMainCallBack.Handler(callback);

    }

    public void setDebugLogEnable(boolean enable) {
        this.m_debugLog = enable;
    }

    public void setGameCtx(Context ctx) {
        this.m_ctx = ctx;
    }
}
