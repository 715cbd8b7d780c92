/*
 * Bridges game-script ad requests to an ad SDK through one shared instance. handlerAd receives a
 * request type and JSON; "initAd" stores the context, registers a result handler, adds a
 * full-screen container over the activity and starts SDK init. The other types ask a per-format
 * singleton to load an ad, then attach a handler to the returned AdMainCallBack. Results go back
 * to the script through JsbBridgeCallback, keyed by the request type. setGameCtx must run before
 * SDK_Init, and SDK_Init before SDK_StartLoad.
 */
package com.cocos.game.iqyAdManager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cocos.game.JsbBridgeCallback;
import com.cocos.game.Logger;
import com.norvabex.sspsdk.QySdk;
import com.norvabex.sspsdk.QySdkConfig;
import com.yourong.game.mmcy.R;

// 入口
public class AdMain {

    /**
     * Passed to loadAdHandler so each format's show call runs only after its render stage
     * succeeds.
     */
    public interface ShowAd {
        void showAd();
    }
    private Context m_ctx; // 保存游戏上下文
    private FrameLayout m_frameLayout; // 存放的视图
    /**
     * Created on the first getInstance call and reused afterwards; it holds the game context,
     * hence the lint suppression.
     */
    private static @SuppressLint("StaticFieldLeak")  AdMain instance = null;
    private boolean m_debugLog; // 是否开启LOG

    /**
     * Set true only by the SDK success callback; once true, later SDK_Init calls return at once.
     */
    private boolean m_isInit; // 初始化完成

    public AdMain() {
    }

    /**
     * Built lazily from m_ctx, so the context must be set before the first call; later calls
     * return the same container.
     */
    public FrameLayout CreateAndGetFrameLayout() {
        if (m_frameLayout == null) {
            m_frameLayout = new FrameLayout(m_ctx);
        }
        return m_frameLayout;
    }


    /**
     * The message is formatted only when m_debugLog is true, so disabled logging skips the
     * String.format work; the log tag is empty.
     */
    public void DebugPrintE(String format, Object... args)
    {
        if (m_debugLog)
        {
            Logger.e("", String.format(format, args));
        }
        
    }

    public void DebugPrintI(String format, Object... args)
    {
        if (m_debugLog)
        {
            Logger.i("", String.format(format, args));
        }
        
    }

    
        /*
        初始化sdk
         */
    public void SDK_Init(String appId)
{
    // Returns silently, leaving appId unchanged, if init already succeeded, no context is set, or
    // appId is null or empty.
    if (m_isInit)
    {
        return;
    }
    if (m_ctx == null)
    {
        return;
    }
    if (TextUtils.isEmpty(appId))
    {
        return;
    }
    this.appId = appId;
    Activity appAct = (Activity)m_ctx;
    // The full-screen ad container is added over the activity content only once, because it is
    // added only while it has no parent. The context must be an Activity or this cast
    // throws.
    FrameLayout frameLayout = CreateAndGetFrameLayout();
    if (frameLayout.getParent() == null)
    {
        appAct.addContentView(frameLayout, getLayoutFull());
    }
}

    /**
     * Matches the parent in both dimensions, so the container covers the whole activity content.
     */
    public FrameLayout.LayoutParams getLayoutFull()
    {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        return layoutParams;
    }

    /**
     * Returns null until CreateAndGetFrameLayout has run, for example through SDK_Init.
     */
    public FrameLayout getMainView()
{
    return m_frameLayout;
}

    private String appId;
/**
 * Reads the appId stored by SDK_Init and the app name from resources; SDK debug is off whatever
 * m_debugLog says. The outcome arrives later through InitCallBack.
 */
public void SDK_StartLoad() {
    
        
        QySdkConfig config = QySdkConfig.newAdConfig()
                .appId(appId)
                .appName(m_ctx.getString(R.string.app_name))
                .debug(false)
                .build();
        QySdk.init(m_ctx, config, new QySdk.InitCallBack() {

            @Override
            public void fail(int i, String s) {
                DebugPrintI("Android: iqy 加载SDK错误 code: %s, msg: %s", i, s);
                // m_isInit is set only by the SDK callback, so SDK_Init can run again
                // if it is called again before init succeeds or after init fails.
                m_isInit = false;
                // No handler may have been registered through setAdMainCallBack, so it is checked
                // before use.
                if (m_adMainCallBack.sdkInitCallBack != null)
                {
                   m_adMainCallBack.sdkInitCallBack.onError(i,s);
                }
            }

            @Override
            public void success() {
                DebugPrintI("Android: iqy 加载SDK成功" );
                m_isInit = true;
                if (m_adMainCallBack.sdkInitCallBack != null)
                {
                    m_adMainCallBack.sdkInitCallBack.onSuccess();
                }

            }
        });

    }

    public static AdMain getInstance()
    {
        if (instance == null)
        {
            instance = new AdMain();
        }
        return instance;
    }

        // 游戏上下文context
        public void setGameCtx(Context ctx)
        {
            m_ctx = ctx;
        }
        public Context getGameCtx ()
        {
            return m_ctx;
        }

        // 设置是否开启log
        public void setDebugLogEnable(boolean enable)
        {
            m_debugLog = enable;
        }

        /**
         * One holder shared by both SDK callbacks; setAdMainCallBack hands it the new init
         * handler.
         */
        private final AdMainCallBack m_adMainCallBack = new AdMainCallBack();
        public void setAdMainCallBack(AdMainCallBack.SDKInitCallBack cb)
        {
            m_adMainCallBack.Handler(cb);
        }

        /**
         * Gives the full physical display size from getRealSize, or null when the window service
         * or default display is missing, so callers must handle null.
         */
        public Point getScreen()
        {
            WindowManager wm = (WindowManager) m_ctx.getSystemService(Context.WINDOW_SERVICE);
            if (wm == null)
            {
                DebugPrintE("getSystemService wm = null");
                return null;
            }
            Display display = wm.getDefaultDisplay();
            Point p = new Point();
            if (display != null)
            {
                display.getRealSize(p);
                DebugPrintI("getscreenSize xy：" + p.x + " " + p.y);
                return p;
            }
            DebugPrintE("getSystemService display = null");
            return null;
        }





        /**
         * Turns on debug logging and stores the context before init. The registered handler sends
         * "1" to the script on success and an empty string on error. callBackId is the request
         * type, "initAd".
         */
        private void initAdHandler(Context ctx, String callBackId, String jsonObject)
        {
                getInstance().setDebugLogEnable(true);
                getInstance().setGameCtx(ctx);
                getInstance().setAdMainCallBack(new AdMainCallBack.SDKInitCallBack() {
                    @Override
                    public void onSuccess() {
                        JsbBridgeCallback.getInstance().sendToScript(callBackId, "1");
                    }

                    @Override
                    public void onError(int i, String error) {
                        Logger.d("", String.format("Android: iqy 加载SDK错误 code: %s, msg: %s", i, error));
                        JsbBridgeCallback.getInstance().sendToScript(callBackId, "");
                    }

                });
                // Must come first, because it stores the appId that SDK_StartLoad reads.
                AdMain.getInstance().SDK_Init(jsonObject);
               AdMain.getInstance().SDK_StartLoad();
        }


        /**
         * Only a successful RENDER stage shows the ad and replies, with obj as text or "1" when
         * obj is null. Other success stages are ignored. Errors at LOAD or RENDER reply with an
         * empty string; errors at other stages are only logged.
         */
        private void loadAdHandler(AdMainCallBack adMainCallBack, String callBackId, ShowAd showAd)
        {
            adMainCallBack.Handler(new AdMainCallBack.AdLoadStatusCallBack() {
                @Override
                public void onSuccess(AdMainCallBack.LoadStatusType type, Object obj) {
                    if(type == AdMainCallBack.LoadStatusType.RENDER) {
                        showAd.showAd();
                        JsbBridgeCallback.getInstance().sendToScript(callBackId, obj == null ? "1" : String.valueOf(obj));
                    }
                }

                @Override
                public void onError(AdMainCallBack.LoadStatusType type, Object obj, int i, String error) {
                    Logger.d("", String.format("Android: iqy 加载AD错误 obj: %s", JSON.toJSONString(obj)));
                    Logger.d("", String.format("Android: iqy 加载AD错误 code: %s, msg: %s", i, error));
                    if (type == AdMainCallBack.LoadStatusType.LOAD || type == AdMainCallBack.LoadStatusType.RENDER) {
                        JsbBridgeCallback.getInstance().sendToScript(callBackId, "");
                    }
                }
            });

        }


        /**
         * The request type also serves as the callback id for the reply, and unknown types are
         * ignored. Example: "bannerAd" with unitId "u1" and channel 5 calls AdBanner LoadAd("u1",
         * 5), and the render result is sent back under "bannerAd".
         */
        public void handlerAd(Context ctx, String type, JSONObject jsonObject) {
            if(TextUtils.equals(type, "initAd"))
            {
                initAdHandler(ctx, type, jsonObject.getString("appId"));
                return;
            }

            //ad逻辑
            if(TextUtils.equals(type, "splashAd"))
            {
                String unitId = jsonObject.getString("unitId");
                AdMainCallBack adMainCallBack = AdSplash.getInstance().LoadAd(unitId);
                loadAdHandler(adMainCallBack, type, () -> AdSplash.getInstance().ShowAd());
            }else if(TextUtils.equals(type, "bannerAd"))
            {
                String unitId = jsonObject.getString("unitId");
                // fastjson's getLongValue yields 0 when "channel" is absent, so channelId is then
                // 0.
                long channelId = jsonObject.getLongValue("channel");
                AdMainCallBack adMainCallBack = AdBanner.getInstance().LoadAd(unitId, channelId);
                loadAdHandler(adMainCallBack, type, () -> AdBanner.getInstance().ShowAd());
            }else if(TextUtils.equals(type, "interstitialAd"))
            {
                String unitId = jsonObject.getString("unitId");
                AdMainCallBack ad = AdInterstitial.getInstance().LoadAd(unitId);
                loadAdHandler(ad, type, () -> AdInterstitial.getInstance().ShowAd());
            }else if(TextUtils.equals(type, "rewardedVideoAd"))
            {
                String unitId = jsonObject.getString("unitId");
                long channelId = jsonObject.getLongValue("channel");
                AdMainCallBack ad = AdReward.getInstance().LoadAd(unitId, channelId);
                loadAdHandler(ad, type, () -> AdReward.getInstance().ShowAd());
            }
        }

    }
