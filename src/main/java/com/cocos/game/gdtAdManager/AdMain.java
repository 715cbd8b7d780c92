/*
 * Routes ad commands from the game's script bridge to the GDT ad SDK and sends the results back.
 * handlerAd chooses a branch by command name. "initAd" turns on debug logging, stores the context
 * and an init callback, then registers and starts the SDK. Each ad command asks the matching
 * ad-type singleton to load a unit, and a successful render shows the ad. Replies go through
 * JsbBridgeCallback, keyed by the command name: "1" or the render payload on success, and an empty
 * string on failure. The shared instance holds the context, the init flag and the full-screen
 * FrameLayout that the SDK uses as its container. Ad commands rely on the context stored by an
 * earlier initAd.
 */
package com.cocos.game.gdtAdManager;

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
import com.qq.e.comm.managers.GDTAdSdk;

/**
 * 管理sdk注册，广告位初始化，显示
 */
public class AdMain
{
    /**
     * Callback that handlerAd passes to loadAdHandler, run only after an ad has rendered
     * successfully.
     */
    public interface ShowAd
    {
        void showAd();
    }

    /**
     * Gates both DebugPrintE and DebugPrintI; initAdHandler switches it on.
     */
    private boolean m_debugLog                                         = false;
    /**
     * Set true only in onStartSuccess and cleared in onStartFailed; while it is true, SDK_Init
     * returns at once.
     */
    private boolean m_isInit                                           = false;
    private FrameLayout m_frameLayout                                  = null;
    /**
     * Lazily created shared instance that holds a Context, hence the lint suppression.
     */
    @SuppressLint("StaticFieldLeak") private static AdMain instance    = null;
    /**
     * Holds the SDK init callback that the start listener invokes.
     */
    private final AdMainCallBack m_adMainCallBack                      = new AdMainCallBack();
    private Context m_ctx;

    /**
     * Creates the shared instance on the first call and returns that same object afterwards.
     */
    public static AdMain getInstance()
    {
        if (instance == null)
        {
            instance = new AdMain();
        }
        return instance;
    }

    /**
     * 初始化SDK
     */
    private void initAdHandler(Context ctx, final String callback, String appID)
    {
        // Works on the singleton rather than on this, so the settings land on the instance every
        // other caller uses.
        AdMain ad = AdMain.getInstance();
        ad.setDebugLogEnable(true);
        ad.setGameCtx(ctx);
        // Registered before SDK_Init and SDK_StartLoad so the start listener can find it; callback
        // is the command name "initAd", so the script receives "1" on success and "" on error
        // under that key.
        ad.setAdMainCallBack(new AdMainCallBack.SDKInitCallBack() {
            @Override
            public void onError(int code, String msg) {
                DebugPrintI("Android: gdt 加载SDK错误 code: %s, msg: %s", code, msg);
                JsbBridgeCallback.getInstance().sendToScript(callback, "");
            }

            @Override
            public void onSuccess() {
                JsbBridgeCallback.getInstance().sendToScript(callback, "1");
            }
        });
        // Even when SDK_Init returns early, for example on an empty appID, SDK_StartLoad still
        // runs, and any reply comes from its start listener.
        ad.SDK_Init(appID);
        ad.SDK_StartLoad();
    }

    /**
     * Only a RENDER success shows the ad and replies; other success states are ignored. Errors
     * reply only in the LOAD or RENDER state, so errors in any other state send nothing to the
     * script.
     */
    private void loadAdHandler(AdMainCallBack ad, final String callback, final ShowAd showAdCb) {
        ad.Handler(new AdMainCallBack.AdLoadStatusCallBack() {
            @Override
            public void onSuccess(AdMainCallBack.LoadStatusType state, Object obj) {
                if (state == AdMainCallBack.LoadStatusType.RENDER) {
                    showAdCb.showAd();
                    // Example: a render with obj null sends "1", and one with obj 5 sends "5".
                    JsbBridgeCallback.getInstance().sendToScript(callback, obj == null ? "1" : String.valueOf(obj));
                }
            }

            @Override
            public void onError(AdMainCallBack.LoadStatusType state, Object obj, int code, String msg) {
                DebugPrintI("Android: gdt 加载AD错误 obj: %s", JSON.toJSONString(obj));
                DebugPrintI("Android: gdt 加载AD错误 code: %s, msg: %s", code, msg);
                if (state == AdMainCallBack.LoadStatusType.LOAD || state == AdMainCallBack.LoadStatusType.RENDER)
                {
                    JsbBridgeCallback.getInstance().sendToScript(callback, "");
                }
            }
        });
    }

    /**
     * 这个FrameLayout是传递给thirdSDK的View容器
     */
    public FrameLayout CreateAndGetFrameLayout()
    {
        // Built once from m_ctx, so setGameCtx must run first; later calls return the same layout
        // even if the context changes.
        if (m_frameLayout == null)
        {
            m_frameLayout = new FrameLayout(m_ctx);
        }
        return m_frameLayout;
    }

    /**
     * String.format runs only when logging is on, so a mismatch between format and arguments
     * throws only then.
     */
    public void DebugPrintE(String msg, Object... obj)
    {
        if (m_debugLog) 
        {
            Logger.e("", String.format(msg, obj));
        }
    }

    public void DebugPrintI(String msg, Object... obj)
    {
        if (m_debugLog) 
        {
            Logger.i("", String.format(msg, obj));
        }
    }

    /**
     * SDK注册
     */
    public void SDK_Init(String appID)
    {
        // These early returns give the caller no signal; the script hears back only through the
        // start listener.
        if (m_isInit)
        {
            return;
        }
        if (m_ctx == null)
        {
            return;
        }
        if (TextUtils.isEmpty(appID))
        {
            return;
        }
        // The cast assumes the context set via setGameCtx is an Activity; any other Context throws
        // ClassCastException here. The frame layout is added only while it has no parent, since
        // m_isInit only turns true after start succeeds and init may run again before then.
        GDTAdSdk.initWithoutStart(m_ctx, appID);
        FrameLayout layout = CreateAndGetFrameLayout();
        if (layout.getParent() == null)
        {
            ((Activity) m_ctx).addContentView(layout, getLayoutFull());
        }
    }

    /**
     * SDK开始加载
     */
    public void SDK_StartLoad()
    {
        // Each call starts the SDK again, including repeated initAd commands after m_isInit is
        // already true.
        GDTAdSdk.start(new GDTAdSdk.OnStartListener()
        {
            /**
             * sdk成功
             */
            @Override
            public void onStartSuccess()
            {
                DebugPrintI("Android: gdt 加载SDK成功");
                m_isInit = true;
                if (m_adMainCallBack.sdkInitCallBack != null)
                    m_adMainCallBack.sdkInitCallBack.onSuccess();
            }
            /**
             * sdk失败
             */
            @Override
            public void onStartFailed(Exception e)
            {
                DebugPrintI("Android: gdt 加载SDK错误 msg: %s", e.getMessage());
                // The error code passed on is always 0, so only the message carries detail.
                m_isInit = false;
                if (m_adMainCallBack.sdkInitCallBack != null)
                    m_adMainCallBack.sdkInitCallBack.onError(0, e.getMessage());
            }
        });
    }

    public Context getGameCtx()
    {
        return m_ctx;
    }

    public FrameLayout.LayoutParams getLayoutFull()
    {
        // -1 is MATCH_PARENT for both width and height, so the container fills the content area.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
        params.gravity = Gravity.CENTER;
        return params;
    }

    public FrameLayout getMainView() {
        return m_frameLayout;
    }

    public Point getScreen()
    {
        // Returns the real display size, including system decorations, or null when the window
        // service or display is unavailable, so callers must check for null.
        WindowManager wm = (WindowManager) m_ctx.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null)
        {
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            if (display != null)
            {
                display.getRealSize(size);
                DebugPrintI("getscreenSize xy：" + size.x + " " + size.y);
                return size;
            }
            else
            {
                DebugPrintE("getSystemService display = null");
            }
        }
        else
        {
            DebugPrintE("getSystemService wm = null");
        }
        return null;
    }

    /**
     * data must supply "appId" for initAd and "unitId" for the ad commands. An unknown cmd does
     * nothing and sends no reply, and a null data throws NullPointerException on the lookup.
     */
    public void handlerAd(Context ctx, String cmd, JSONObject data)
    {
        if(TextUtils.equals(cmd, "initAd")) {
            String appID = data.getString("appId");
            initAdHandler(ctx, cmd, appID);
        }
        else if(TextUtils.equals(cmd, "splashAd"))
        {
            String unitID = data.getString("unitId");
            AdMainCallBack ad = AdSplash.getInstance().LoadAd(unitID);
            // Shows the ad through the same singleton that loaded it, once the render succeeds.
            loadAdHandler(ad, cmd, () -> {
                AdSplash.getInstance().ShowAd();
            });
        }
        else if(TextUtils.equals(cmd, "bannerAd"))
        {
            String unitID = data.getString("unitId");
            AdMainCallBack ad = AdBanner.getInstance().LoadAd(unitID);
            loadAdHandler(ad, cmd, () -> AdBanner.getInstance().ShowAd());
        }
        else if(TextUtils.equals(cmd, "interstitialAd"))
        {
            String unitID = data.getString("unitId");
            AdMainCallBack ad = AdInterstitial.getInstance().LoadAd(unitID);
            loadAdHandler(ad, cmd, () -> AdInterstitial.getInstance().ShowAd());
        }
        else if(TextUtils.equals(cmd, "rewardedVideoAd"))
        {
            String unitID = data.getString("unitId");
            AdMainCallBack ad = AdReward.getInstance().LoadAd(unitID);
            loadAdHandler(ad, cmd, () -> AdReward.getInstance().ShowAd());
        }
    }

    public void setAdMainCallBack(AdMainCallBack.SDKInitCallBack sdkCallBack)
    {
        // Replaces any init callback that was registered earlier.
        m_adMainCallBack.Handler(sdkCallBack);
    }

    public void setDebugLogEnable(boolean isPrint)
    {
        m_debugLog = isPrint;
    }

    public void setGameCtx(Context activity)
    {
        m_ctx = activity;
    }
}
