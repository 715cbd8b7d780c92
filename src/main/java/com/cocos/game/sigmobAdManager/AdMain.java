/*
 * Bridges script requests to an ad SDK through one shared AdMain: handlerAd chooses a branch by ad
 * type, and each branch replies to the script through JsbBridgeCallback under the ad type string
 * as the callback id. Initialization has to happen in order: set the context, register the init
 * callback, store the keys and attach a full-screen FrameLayout in SDK_Init, then start the SDK in
 * SDK_StartLoad. The SDK's success or failure listener sets m_isInit and forwards the result to
 * the stored SDKInitCallBack. The ad branches load through AdSplash, AdInterstitial or AdReward
 * and show the ad only when a RENDER success arrives.
 */
package com.cocos.game.sigmobAdManager;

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
import com.sigmob.windad.OnInitializationListener;
import com.sigmob.windad.WindAdOptions;
import com.sigmob.windad.WindAds;

public class AdMain {
    @SuppressLint("StaticFieldLeak")
    private static AdMain instance;

    public AdMain() {
    }

    public static AdMain getInstance() {
        if (instance == null){
            instance = new AdMain();

        }
        return instance;
    }


    //region 变量
    private WindAds ads;
    private FrameLayout m_frameLayout;
    private Context m_ctx;
    private boolean m_isInit;
    private boolean m_debugLog;
    /**
     * Holds the init callback registered through setAdMainCallBack, and the anonymous SDK listener
     * reads it back through getAdMainCallBack.
     */
    private final AdMainCallBack m_adMainCallBack = new AdMainCallBack();
    /**
     * appId and appKey keep their empty defaults until SDK_Init first creates ads, and
     * SDK_StartLoad sends whatever values they hold.
     */
    private String appId = "";
    private String appKey = "";
    //endregion

    public interface ShowAd{
        void showAd();
    }


    public void setDebugLogEnable(boolean enable){
        m_debugLog = enable;
    }

    /**
     * The message is formatted only when debug logging is on, so with logging off the args are
     * never formatted.
     */
    public void DebugPrintI(String format, Object... args){
        if(m_debugLog){
            Logger.i("", String.format(format, args));
        }
    }

    public void DebugPrintE(String format, Object... args){
        if(m_debugLog){
            Logger.e("", String.format(format, args));
        }
    }

    /**
     * SDK_Init casts this context to Activity, so it must be an Activity before SDK_Init runs.
     */
    public void setGameCtx(Context m_ctx) {
        this.m_ctx = m_ctx;
    }

    public Context getGameCtx(){
        return m_ctx;
    }

    public FrameLayout.LayoutParams getLayoutFull(){
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        return params;
    }

    public FrameLayout getMainView(){
        return m_frameLayout;
    }

    //region sdk
    public FrameLayout CreateAndGetFrameLayout() {
        if (m_frameLayout == null) {
            // Uses m_ctx, so setGameCtx has to be called before the first call here.
            m_frameLayout = new FrameLayout(m_ctx);
        }
        return m_frameLayout;
    }

    public void SDK_Init(String appId, String appKey){
        // m_isInit only becomes true in the SDK success callback, so repeated calls before that
        // succeeds pass this check; the frame layout is only added while it has no parent.
        if(m_isInit)
            return;

        if(m_ctx == null)
            return;

        if(TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey))
            return;

        // The keys are stored only by the call that creates ads, so later calls with other keys
        // still keep the first pair.
        if(ads == null){
            ads = WindAds.sharedAds();
            this.appId = appId;
            this.appKey = appKey;
        }

        // Checking the parent keeps the same layout from being added to the content view a second
        // time when SDK_Init is called again.
        if (CreateAndGetFrameLayout().getParent() == null) {
            ((Activity)m_ctx).addContentView(CreateAndGetFrameLayout(),getLayoutFull());
        }

    }

    public void SDK_StartLoad(){
        // Performs no checks itself and relies on SDK_Init having stored the keys and context
        // first.
        WindAds.sharedAds().startWithOptions(m_ctx, new WindAdOptions(appId, appKey), new OnInitializationListener() {
            @Override
            public void OnInitializationSuccess() {
                DebugPrintI("Android: sigmob 加载SDK成功");
                setInit(AdMain.this, true);
                if(getAdMainCallBack(AdMain.this).sdkInitCallBack != null)
                    getAdMainCallBack(AdMain.this).sdkInitCallBack.onSuccess();
            }

            @Override
            public void OnInitializationFail(String s) {
                DebugPrintI("Android: sigmob 加载SDK错误 msg: %s", s);
                setInit(AdMain.this, false);
                // The SDK's failure listener gives no numeric code, so onError always receives 0
                // together with the message.
                if(getAdMainCallBack(AdMain.this).sdkInitCallBack != null)
                    getAdMainCallBack(AdMain.this).sdkInitCallBack.onError(0,s);
            }
        });
    }
    //endregion

    public void setAdMainCallBack(AdMainCallBack.SDKInitCallBack sdkInitCallBack) {
        m_adMainCallBack.Handler(sdkInitCallBack);
    }

    static AdMainCallBack getAdMainCallBack(AdMain that){
        return that.m_adMainCallBack;
    }

    static void setInit(AdMain that, boolean init){
        that.m_isInit = init;
    }

    /**
     * 获取屏幕尺寸
     */
    public Point getScreen(){
        // getRealSize gives the full display size, for example 1080 by 2400 including system bars,
        // and the method returns null when either the service or the display is missing.
        WindowManager wm = (WindowManager)m_ctx.getSystemService(Context.WINDOW_SERVICE);
        if(wm != null){
            Display display = wm.getDefaultDisplay();
            Point size = new Point();

            if(display != null){
                display.getRealSize(size);
                DebugPrintI("getscreenSize xy：" + size.x + " " + size.y);
                return size;
            }
            DebugPrintE("getSystemService display = null");
            return null;
        }
        DebugPrintE("getSystemService wm = null");
        return null;
    }

    private void initAdHandler(Context context, final String callbackId, String appId, String appKey){

        AdMain adMain = getInstance();
        adMain.setDebugLogEnable(true);
        adMain.setGameCtx(context);
        // The script receives "1" on success and an empty string on failure, under the callbackId
        // given.
        adMain.setAdMainCallBack(new AdMainCallBack.SDKInitCallBack() {
            @Override
            public void onSuccess() {
                JsbBridgeCallback.getInstance().sendToScript(callbackId, "1");
            }

            @Override
            public void onError(int code, String msg) {
                JsbBridgeCallback.getInstance().sendToScript(callbackId, "");
            }
        });

        // SDK_Init must come first so that SDK_StartLoad sends the stored keys, even though an
        // early return in SDK_Init still lets the start go ahead.
        adMain.SDK_Init(appId, appKey);
        adMain.SDK_StartLoad();

    }

    private void loadAdHandler(AdMainCallBack callback, final String scriptCallbackId, final ShowAd ad){

        // Only RENDER success shows the ad, and success of any other status type is ignored.
        callback.Handler(new AdMainCallBack.AdLoadStatusCallBack() {
            @Override
            public void onSuccess(AdMainCallBack.LoadStatusType type, Object data) {
                if (type == AdMainCallBack.LoadStatusType.RENDER) {
                    ad.showAd();
                    // Sends the data's string form when present, otherwise "1".
                    JsbBridgeCallback.getInstance().sendToScript(scriptCallbackId, data == null? "1": String.valueOf(data));
                }
            }

            @Override
            public void onError(AdMainCallBack.LoadStatusType type, Object data, int code, String msg) {
                DebugPrintI("Android: sigmob 加载AD错误 obj: %s", JSON.toJSONString(data));
                DebugPrintI("Android: sigmob 加载AD错误 code: %s, msg: %s", code, msg);
                // Errors for any other status type are only logged and get no reply to the script.
                if (type == AdMainCallBack.LoadStatusType.LOAD || type == AdMainCallBack.LoadStatusType.RENDER) {
                    JsbBridgeCallback.getInstance().sendToScript(scriptCallbackId,"");
                }
            }
        });
    }

    /**
     * Each branch passes adType on as the callback id, so the script reply for initAd arrives
     * under "initAd". Types that match no branch are ignored with no reply.
     */
    public void handlerAd(Context context, final String adType, JSONObject json){
        if (TextUtils.equals(adType, "initAd")) {   // 初始化
            String appId = json.getString("appId");      //获取AppID
            String appKey = json.getString("appKey");      //获取AppKey
            initAdHandler(context, adType, appId, appKey);
        }
        else if (TextUtils.equals(adType, "splashAd")) { // 启屏
            String unitId = json.getString("unitId");
            AdMainCallBack callback = AdSplash.getInstance().LoadAd(unitId);
            ShowAd ad =()-> AdSplash.getInstance().ShowAd();
            loadAdHandler(callback, adType, ad);
        }
        else if (TextUtils.equals(adType, "bannerAd")) { // 横幅
            // Banners are only logged and the script never gets a reply.
            DebugPrintI("Android: sigmob 不支持 %s", "banner");
        }
        else if (TextUtils.equals(adType, "interstitialAd")) { // 插屏
            String unitId = json.getString("unitId");
            AdMainCallBack callback = AdInterstitial.getInstance().LoadAd(unitId);
            ShowAd ad =() ->AdInterstitial.getInstance().ShowAd();
            loadAdHandler(callback, adType, ad);
        } else if(TextUtils.equals(adType, "rewardedVideoAd")) {    //激励广告
            String unitId = json.getString("unitId");
            AdMainCallBack callback = AdReward.getInstance().LoadAd(unitId);
            ShowAd ad =() ->AdReward.getInstance().ShowAd();
            loadAdHandler(callback, adType, ad);
        }
    }
}
