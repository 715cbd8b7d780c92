/*
 * Hosts a web page in a full-width dialog and links it to native code: the page calls in through
 * the opeNativeApi interface, and the dialog calls opeApi functions on show, back key, focus,
 * network, user, recharge and phone-binding events. show registers an observer, a close receiver,
 * a network listener, a display listener and a local video receiver, and dismiss releases them.
 * firstOpened and pageLoaded decide whether onFirstOpenWindow fires from the page-load callback or
 * from a later show. The chrome client handles full-screen video and starts coupon verification
 * once loading completes.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.m4399.operate.AndroidVersion;
import cn.m4399.operate.AppUtils;
import cn.m4399.operate.Callback;
import cn.m4399.operate.CastGuard;
import cn.m4399.operate.CouponVerifier;
import cn.m4399.operate.DeviceInfo;
import cn.m4399.operate.Logger2;
import cn.m4399.operate.PayManager;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.WebViewLifecycleHook;
import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.app.WebDialog;
import cn.m4399.operate.support.component.webview.AlWebView;
import net.HttpConfig;
import cn.m4399.operate.result.ApiResult;

import org.json.JSONObject;

import java.util.Observable;
import java.util.Observer;

public class UserCenterDialog extends WebDialog implements Observer {

    /**
     * Created once, on the first show, and reused for every later registration so that
     * unregistering removes the same instance.
     */
    private VideoStateReceiver recoverReceiver;
    private WebViewLifecycleHook webHelper;
    private boolean screenChanged;
    /**
     * Set to true by the JS interface callback and to false by showError; isOnEntryPage requires
     * it.
     */
    private boolean pageLoaded;
    /**
     * Receiver returned by WindowHelper on show; dismiss unregisters it and clears the reference.
     */
    private BroadcastReceiver jsBridgeReceiver;
    /**
     * Kept so that dismiss can unregister the same listener instance that show registered.
     */
    private WindowHelper.DisplayChangeListener displayListener;
    // When first open dialog, call the 'onFirstOpenWindow' of js when page loaded.
    private boolean firstOpened;
    private String token;

    public UserCenterDialog(Activity activity, String url) {
        super(activity, url, 2, new BaseDialogBuilder()
                .setLayoutRes(ResUtils2.layout("m4399_ope_user_center_dialog"))
                .setThemeRes(ResUtils2.style("m4399.Operate.ViceDialog.Theme"))
                .setWidthRes(-1).setCancelable(true).setWindowAnim(0));
        setOwnerActivity(activity);
    }

    /**
     * Empty override: the superclass's detach handling does not run.
     */
    @Override
    public void onDetachedFromWindow() {

    }

    @Override
    protected void initData() {
        super.initData();
        // webHelper follows the owner activity through onStart and onStop and is handed to
        // FullscreenVideo.
        webHelper = new WebViewLifecycleHook(getOwnerActivity().getApplication(), webView);

        webView.setTransparentBackground();
        // 原生接口初始化
        webView.addJsInterface(new UserCenterJsInterface(getOwnerActivity(), webView, this, token, new Callback() {
            @Override
            public void onResult(ApiResult result) {
                if (!firstOpened && !isOnEntryPage()) {
                    webView.invokeJsMethod("opeApi.onFirstOpenWindow");
                    firstOpened = true;
                }
                setPageLoaded(true);
            }
        }), "opeNativeApi");
        webView.setWebChromeClient(new VideoChromeClient(webView));
        webView.enableMediaPlaybackWithoutGesture();
        // The window's right border and height are read once here, so later touches use these
        // captured values.
        bindTouchListener();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowHelper.applyBarsTransparency(getWindow());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isOnEntryPage()) {
                webView.invokeJsMethod("opeApi.onBackPressed");
            } else {
                cancel();
            }
            // The android back button here means back button on the device.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStop undoes these steps in reverse order.
        webHelper.register();
        webHelper.track(getOwnerActivity());

        webView.resumeWebView();
    }

    @Override
    protected void onStop() {
        super.onStop();
        webHelper.untrack(getOwnerActivity());
        webHelper.unregister();

        webView.pauseWebView();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        // Coupon status as text with the current uid and its hyphen stripped. For uid 123,
        // "123-a,123-b" becomes "a,b". This is sent to the page on every focus change, whether
        // focus is gained or lost.
        String couponStatus = ProviderRegistry.getInstance()
                .getHostInfo().getCouponStatus().toString()
                .replaceAll(ProviderRegistry.getInstance().getUserModel().uid + "-", "");

        if (webView != null) {
            webView.invokeJsMethod("opeApi.couponRenderStatus", couponStatus);
        }

        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void show() {
        super.show();

        // The display listener, the close receiver and the network listener are registered again
        // on each show; dismiss releases them.
        WindowHelper.setNeedsRefresh(true);

        if (screenChanged) {
            webView.invokeJsMethod("opeApi.onChangeScreen");
        }

        WindowHelper.layoutDialogViews(this);
        ProviderRegistry.getInstance().registerObserver(this);
        jsBridgeReceiver = WindowHelper.registerCloseReceiver(getOwnerActivity(), this, "userCenter");
        // NetworkMonitor keeps one static listener, so this replaces any listener registered
        // earlier.
        NetworkMonitor.register(getOwnerActivity(), new NetworkMonitor.NetworkListener() {
            @Override
            public void onNetworkChanged(String networkState) {
                if (webView != null) {
                    webView.invokeJsMethod("opeApi.networkChange", networkState);
                }
            }
        });

        WindowHelper.applyNotchStyle(getWindow());

        // This covers a reshow after the entry page has already loaded; the first load is handled
        // in the JS interface callback.
        if (!firstOpened && isOnEntryPage()) {
            webView.invokeJsMethod("opeApi.onFirstOpenWindow");
            firstOpened = true;
        }

        // Re-apply the notch style when the display changes.
        WindowHelper.registerDisplayListener(getOwnerActivity(), displayListener = new WindowHelper.DisplayChangeListener() {
            @Override
            public void onDisplayChanged(int displayId) {
                super.onDisplayChanged(displayId);
                if (AppUtils.isActivityAlive(getOwnerActivity())) {
                    WindowHelper.applyNotchStyle(getWindow());
                }
            }
        });

        // The ready flag is consumed here, so the page hears onRecharge only once per completed
        // recharge.
        if (PayManager.getInstance().isReady()) {
            // 充值完成后通知js接口
            webView.invokeJsMethod("opeApi.onRecharge");
            PayManager.getInstance().setReady(false);
        }

        registerVideoReceiver();
    }

    public void setPageLoaded(boolean pageLoaded) {
        this.pageLoaded = pageLoaded;
    }

    @Override
    public void showError(String errorCode, String errorMessage) {
        super.showError(errorCode, errorMessage);

        // The error state hides the web view behind the container and closes the secondary window.
        final View topView = findViewById(ResUtils2.id("m4399_ope_id_container"));
        topView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);

        WindowHelper.sendCloseVice(getOwnerActivity());
        WindowHelper.setPlaceholderVisibility(this, View.GONE);

        setPageLoaded(false);

        // Reload page if network retry button has clicked.
        final View retryButton = errorView.findViewById(ResUtils2.id("m4399_webview_error_view_container"));

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Avoid to keep displaying the placeholder when network is not available.
                if (!AppUtils.isNetworkAvailable()) {
                    return;
                }

                WindowHelper.setPlaceholderVisibility(UserCenterDialog.this, View.VISIBLE);
                webView.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
                topView.setVisibility(View.GONE);

                webView.loadUrlAndClearHistory(url);
            }
        });
    }

    private class VideoChromeClient extends AlWebView.AlWebChromeClient {

        /**
         * Both flags are one-shot for this client instance: the placeholder is shown on the first
         * progress event, and verification runs on the first full load.
         */
        private boolean firstLoad = true;
        private boolean pendingVerify = true;

        public VideoChromeClient(AlWebView alWebView) {
            super(alWebView);
        }

        @Override
        public void onHideCustomView() {
            // Leaving full screen closes the active video, then mutes the page's video and pauses
            // or plays it according to the network state.
            FullscreenVideo.dismissActive();

            // Mute and recover the thread video state
            syncVideoState();
            setMutedJs(true);

            String state = AndroidVersion.getNetworkState();
            if (AndroidVersion.shouldPauseVideo(state)) {
                pauseVideoJs();
            } else if (AndroidVersion.shouldPlayVideo(state)) {
                playVideoJs();
            }
        }

        @Override
        public void onProgressChanged(WebView webView, int newProgress) {
            // Progress runs up to 100, so this fires when loading completes, once per client
            // instance.
            if (newProgress > 99 && pendingVerify) {
                verifyCoupon();
                pendingVerify = false;
            }
            if (firstLoad) {
                WindowHelper.setPlaceholderVisibility(UserCenterDialog.this, View.VISIBLE);
                firstLoad = false;
            }
        }

        /**
         * callback when video is triggered
         *
         * @param view     android view
         * @param callback call it to stop video
         */
        @Override
        public void onShowCustomView(View view, final WebChromeClient.CustomViewCallback callback) {
            // Closing the full-screen view through FullscreenVideo tells WebView the custom view
            // is hidden.
            FullscreenVideo.show(getOwnerActivity(), webHelper, view, new Callback() {
                @Override
                public void onResult(ApiResult result) {
                    callback.onCustomViewHidden();
                }
            });

            setMutedJs(false);
            playVideoJs();
        }


        // Mute the video played in the web page.
        private void setMutedJs(boolean setMute) {
            // %b writes true or false into the script's muted assignment.
            String command = String.format("{\n" +
                    "    let videoEle = document.getElementById('thread_video');\n" +
                    "    videoEle.muted = %b;\n" +
                    "}\n", setMute);
            evaluate(command);
        }

        // Pause the video played in the web page.
        private void pauseVideoJs() {
            String command = "{\n" +
                    "    let videoEle = document.getElementById('thread_video');\n" +
                    "    videoEle.pause();\n" +
                    "}";
            evaluate(command);
        }

        // Start the video played in the web page.
        private void playVideoJs() {
            String command = "{\n" +
                    "    let videoEle = document.getElementById('thread_video');\n" +
                    "    videoEle.play();\n" +
                    "}";
            evaluate(command);
        }

        private void evaluate(String command) {
            UserCenterDialog.this.webView.evaluateJs(command, null);
        }
    }

    /**
     * 验证手机
     */
    private void verifyCoupon() {
        // On success, and only while this dialog is visible, the data is read as a JSON guide. Its
        // url field is passed as the phone, and closable defaults to true when absent.
        new CouponVerifier().verify(new Callback() {
            @Override
            public void onResult(ApiResult result) {
                // The server's guide asks the player to verify the account by phone before using
                // coupons; a verified phone is told to the page.
                if (result.isSuccess() && isShowing()) {
                    JSONObject guide = (JSONObject) result.getData();
                    new CouponVerifyDialog(getOwnerActivity(), guide.optString("title"),
                            guide.optString("content"), guide.optString("button"), guide.optString("url"),
                            guide.optBoolean("closable", true), new Callback() {
                        @Override
                        public void onResult(ApiResult result) {
                            // Called after the binding dialog reports code 1 or 2.
                            webView.invokeJsMethod("opeApi.onBindPhoneSuccess");
                        }
                    }).show();
                }
            }
        });
    }

    /**
     * 给 WebView 绑定触摸监听器，按下位置超出范围时进行通知
     */
    private void bindTouchListener() {
        // Landscape tests y against view height minus window height. With height 1080 and
        // windowHeight 800, y > 280 counts as outside. Portrait tests x against view width minus
        // the right border. With width 1080 and border 900, x < 180 counts. Returning false lets
        // the web view still handle the touch.
        final int windowRightBorder = WindowHelper.getWindowDimension(getWindow(), "right");
        final int windowHeight = WindowHelper.getWindowDimension(getWindow(), "height");
        findViewById(ResUtils2.id("m4399_native_webview")).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    int eventX = (int) event.getX();
                    int eventY = (int) event.getY();

                    boolean outSide = false;
                    if (DeviceInfo.getInstance().getConfig().isLandscape()) {
                        // 横屏时判断 y
                        outSide = eventY > v.getHeight() - windowHeight;
                    } else {
                        // 竖屏时判断 x
                        outSide = eventX < v.getWidth() - windowRightBorder;
                    }

                    // 超出范围时通知
                    if (outSide) {
                        ProviderRegistry.getInstance().getPayProvider().onOutsideTouch();
                    }
                }
                return false;
            }
        });
    }

    /**
     * 静音后根据当前状态暂停或播放视频
     */
    private void syncVideoState() {
        // The same mute, then pause or play, sequence as the chrome client, run here when the
        // recover broadcast arrives.
        setVideoMuted(true);
        String videoState = AndroidVersion.getNetworkState();
        if (AndroidVersion.shouldPauseVideo(videoState)) {
            pauseVideo();
        } else if (AndroidVersion.shouldPlayVideo(videoState)) {
            playVideo();
        }
    }

    // Start the video played in the web page.
    private void playVideo() {
        String command = "{document.getElementById('thread_video').play();}";
        runScript(command);
    }

    // Pause the video played in the web page.
    private void pauseVideo() {
        String command = "{document.getElementById('thread_video').pause();}";
        runScript(command);
    }

    private void registerVideoReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("VideoActionBroadcastReceiver.ACTION_RECOVER_VIDEO_STATE");

        // recoverReceiver is registered and unregistered with the same local broadcast manager, as
        // a pair. A full-screen video page that closes gives the page's video its state back.
        if (recoverReceiver == null) {
            recoverReceiver = new VideoStateReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    syncVideoState();
                }
            };
        }
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(recoverReceiver, filter);
    }

    private void unregisterVideoReceiver() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(recoverReceiver);
    }

    // Mute the video played in the web page.
    private void setVideoMuted(boolean setMute) {
        String command = String.format("{document.getElementById('thread_video').muted = %b;}", setMute);
        runScript(command);
    }

    private void runScript(String command) {
        webView.evaluateJs(command, null);
    }

    /**
     * 清空当前 WebView 的内容为空白
     */
    public void loadBlank() {
        // The load is skipped while there is no web view.
        if (webView != null) {
            webView.loadUrl("about:blank");
        }
    }


    public boolean isOnEntryPage() {
        if (webView == null) {
            return false;
        }

        // The entry page means the web view's entry URL equals this dialog's URL after the HTTP
        // client resolves it, and the page has reported that it has loaded.
        String bkUrl = HttpConfig.getClient().resolveUrl(url);
        String prevUrl = webView.getEntryUrl();

        Logger2.log("******: bkUrl: %s, prevUrl: %s", bkUrl, prevUrl);
        return prevUrl.equals(bkUrl) && pageLoaded;
    }

    @Override
    public void update(Observable o, Object arg) {
        // A user change asks the page to refresh and closes the secondary window.
        if (arg instanceof UserModel) {
            if (webView != null) {
                webView.invokeJsMethod("opeApi.onUserRefresh");
            }
            WindowHelper.sendCloseVice(getOwnerActivity());
        }
    }

    @Override
    public void dismiss() {
        // Releases what show registered: the observer and close receiver go before the window is
        // dismissed, and the network, display and video registrations go after.
        ProviderRegistry.getInstance().unregisterObserver(this);
        WindowHelper.unregisterCloseReceiver(getOwnerActivity(), jsBridgeReceiver);
        jsBridgeReceiver = null;

        super.dismiss();
        NetworkMonitor.unregister(getOwnerActivity());
        WindowHelper.unregisterDisplayListener(
                getOwnerActivity(), displayListener);

        unregisterVideoReceiver();
    }


    /**
     * Abstract so that registerVideoReceiver supplies onReceive through an anonymous subclass.
     */
    public abstract class VideoStateReceiver extends BroadcastReceiver {
    }
}
