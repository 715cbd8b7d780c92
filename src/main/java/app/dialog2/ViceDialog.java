/*
 * Shows a web page in a dialog and manages its window setup and its listeners bound to the owner
 * activity. show sets up the window and registers a close receiver plus a display-change listener
 * that reruns the window setup on each display change. dismiss unregisters both, so the two calls
 * come in pairs. initData adds the opeNativeApi bridge, a chrome client that reports load progress
 * to WindowHelper, and a frame animation. Both constructors give the builder the same layout,
 * width, theme, cancelable flag and window animation.
 */
package app.dialog2;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.extension.index.WindowHelper;
import cn.m4399.operate.ImageAnimHelper;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.support.app.BaseDialog.BaseDialogBuilder;
import cn.m4399.operate.support.app.WebDialog;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.Callback;

import cn.m4399.operate.result.ApiResult;

public class ViceDialog extends WebDialog {
    private final boolean fullScreen;
    private final boolean initialized;
    /**
     * Created anew in each show and handed to unregisterDisplayListener on dismiss.
     */
    private WindowHelper.DisplayChangeListener listener;
    /**
     * Returned by registerCloseReceiver in show, and cleared to null after it is unregistered in
     * dismiss.
     */
    private BroadcastReceiver receiver;

    public ViceDialog(Activity activity, String url, boolean fullScreen) {
        // Only the third super argument differs between the constructors: 2 here, 0 in the
        // builder-taking one.
        super(activity, url, 2, new BaseDialogBuilder().setLayoutRes(ResUtils2.layout("m4399_ope_uc_vice_dialog")).setWidthRes(-1).setCancelable(true).setThemeRes(ResUtils2.style("m4399.Operate.ViceDialog.Theme")).setWindowAnim(0));
        // Set at once because show, dismiss and the JavaScript bridge all read the owner activity.
        setOwnerActivity(activity);
        this.fullScreen = fullScreen;
        this.initialized = true;
    }

    public ViceDialog(Activity activity, String url, BaseDialogBuilder builder, boolean fullScreen) {
        super(activity, url, 0, builder.setLayoutRes(ResUtils2.layout("m4399_ope_uc_vice_dialog")).setWidthRes(-1).setCancelable(true).setThemeRes(ResUtils2.style("m4399.Operate.ViceDialog.Theme")).setWindowAnim(0));
        setOwnerActivity(activity);
        this.fullScreen = fullScreen;
        this.initialized = true;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        WindowHelper.unregisterCloseReceiver(getOwnerActivity(), this.receiver);
        this.receiver = null;
        WindowHelper.unregisterDisplayListener(getOwnerActivity(), this.listener);
    }

    @Override
    protected void initData() {
        super.initData();
        this.webView.setTransparentBackground();
        // The bridge gets an empty string and a callback that ignores every result.
        this.webView.addJsInterface(new UserCenterJsInterface(getOwnerActivity(), this.webView, this, "", new Callback() {
            @Override
            public void onResult(ApiResult apiResult) {
            }
        }), "opeNativeApi");
        this.webView.setWebChromeClient(new ProgressChromeClient(this, this.webView));
        View navigationBar = findViewById(ResUtils2.id("m4399_navigation_bar"));
        if (navigationBar != null) {
            // Setting a listener makes the bar clickable, so taps on it are consumed there even
            // though the handler does nothing.
            navigationBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }
        ImageAnimHelper.startFrameAnimation((ImageView) findViewById(ResUtils2.id("m4399_ope_id_iv_cpb")), ResUtils2.color(ResUtils2.colorId("m4399_ope_color_c6c6c6")), 1);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!this.initialized && event.getAction() == 1) {
            if (ProviderRegistry.getInstance().getPayProvider().isPortrait()) {
                if (event.getY() < WindowHelper.getWindowDimension(getWindow(), "heightPadding")) {
                    WindowHelper.closeUserCenter(getOwnerActivity());
                }
            } else if (event.getX() > WindowHelper.getWindowDimension(getWindow(), "viceWidth")) {
                WindowHelper.closeUserCenter(getOwnerActivity());
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void show() {
        super.show();
        Window window = getWindow();
        if (!this.initialized) {
            WindowHelper.applyBarsTransparency(window);
        }
        // Window setup runs after super.show, when the window exists, and the display listener
        // below repeats it.
        WindowHelper.setupDialogWindow(this, this.initialized, this.fullScreen);
        this.receiver = WindowHelper.registerCloseReceiver(getOwnerActivity(), this, "vice");
        if (window != null) {
            // Sets both the layout-in-screen and inset-decor flags and uses them as the mask, so
            // no other window flags change.
            window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        }
        this.listener = new WindowHelper.DisplayChangeListener() {
            @Override
            public void onDisplayChanged(int displayId) {
                super.onDisplayChanged(displayId);
                WindowHelper.setupDialogWindow(ViceDialog.this, ViceDialog.this.initialized, ViceDialog.this.fullScreen);
            }
        };
        WindowHelper.registerDisplayListener(getOwnerActivity(), this.listener);
    }

    private static class ProgressChromeClient extends AlWebView.AlWebChromeClient {
        private final Dialog dialog;

        public ProgressChromeClient(Dialog dialog, AlWebView alWebView) {
            super(alWebView);
            this.dialog = dialog;
        }

        @Override
        public void onProgressChanged(WebView webView, int progress) {
            // Skips the base client's onProgressChanged and only forwards the progress value to
            // updateCloseVisibility with this dialog.
            WindowHelper.updateCloseVisibility(this.dialog, progress);
        }
    }
}
