/*
 * Hosts the newer ID-card binding page in OperateActivity with a dialog-style theme and reports
 * the outcome once through a static callback. onViewCreated makes the window translucent on
 * Android 8.0 and registers a security listener, the AppBridge bridge and a close receiver. It
 * also sizes the layout depending on whether the pay provider is windowed. send sets bindDone, and
 * onDestroy uses it to refresh state and report SUCCESS or to report CANCELLED, then releases the
 * receiver.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;

import androidx.annotation.Keep;

import cn.m4399.operate.account.LoginFlow;
import cn.m4399.operate.account.LoginResultChecks;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.index.CornerLinearLayout;
import cn.m4399.operate.extension.index.WindowHelper;
import cn.m4399.operate.ImageAnimHelper;
import cn.m4399.operate.SecurityChecker;
import cn.m4399.operate.CastGuard;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.Callback;

import java.lang.reflect.Method;

import cn.m4399.operate.result.ApiResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Newer ID-card binding page in its own activity; on destroy it refreshes state when binding
 * finished, and otherwise reports the flow cancelled, as BindIdCardFragment does.
 */
public class NewBindIdCardFragment extends HtmlFragment {
    private boolean bindDone;

    /**
     * Follows the same message rules as BindIdCardFragment.send. The three named messages mark
     * binding done and keep the page open. Any other message with params.ok equal to "1" marks it
     * done and closes the host. Bad JSON is printed and ignored.
     */
    @JavascriptInterface
    @Keep
    public void send(final String data) {
        try {
            JSONObject json = new JSONObject(data);
            JSONObject params = json.optJSONObject("params");
            String msgName = json.optString("name", "");
            if ("sec:abroad/realname/success".equals(msgName)
                    || "sec:guardian/updated".equals(msgName)
                    || "sec:realname/updated".equals(msgName)) {
                bindDone = true;
            } else {
                if (params != null && "1".equals(params.optString("ok"))) {
                    bindDone = true;
                    finishActivity2();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returned by registerCloseReceiver in onViewCreated and passed back for unregistering in
     * onDestroy.
     */
    private BroadcastReceiver receiver;
    /**
     * Static, so a second start replaces the first callback. Each path that reports a result
     * clears it.
     */
    private static Callback pendingCallback;

    /**
     * On a successful login result it starts an anti-addiction refresh and reports SUCCESS without
     * waiting for it. On failure it only shows a toast, and the callback stays pending. The
     * refresh callback shows the message for a relogin case; otherwise it resets the session on
     * login success and updates the guard.
     */
    private void refreshUserInfo() {
        ProviderRegistry.getInstance().addLoginCallback(new Callback() {
            @Override
            public void onResult(ApiResult wrapper) {
                if (wrapper.isSuccess()) {
                    ProviderRegistry.getInstance().getAntiAddictionGuard().refresh((UserModel) wrapper.getData(),
                            false, true, new Callback() {
                                @Override
                                public void onResult(ApiResult wrapper) {
                                    if (LoginResultChecks.needsRelogin(wrapper)) {
                                        ToastUtils.show(wrapper.getMessage());
                                    } else {
                                        if (LoginResultChecks.isLoginSuccess(wrapper)) {
                                            LoginResultChecks.resetSession();
                                        }
                                        ProviderRegistry.getInstance().getAntiAddictionGuard().update();
                                    }
                                }
                            });
                    if (pendingCallback != null) {
                        pendingCallback.onResult(ApiResult.SUCCESS);
                        pendingCallback = null;
                    }
                    return;
                }
                ToastUtils.show(wrapper.getMessage());
            }
        });
    }

    /**
     * Does nothing except on Android 8.0 (API 26). There it clears the window and decor
     * backgrounds, then uses reflection to read the activity's hidden ActivityOptions and call the
     * hidden convertToTranslucent with a null listener. Any reflection failure is caught and
     * printed, leaving only the transparent backgrounds in place.
     */
    private void makeWindowTranslucent(Activity activity) {
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            return;
        }
        try {
            activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            activity.getWindow().getDecorView().setBackground(null);
            Method getActivityOptions = Activity.class.getDeclaredMethod("getActivityOptions");
            getActivityOptions.setAccessible(true);
            Object options = getActivityOptions.invoke(activity);

            // The listener type is a hidden nested class, so it is found by simple name. The last
            // match wins, and if nothing matches it stays null and the lookup below throws into
            // the catch.
            Class<?>[] classes = Activity.class.getDeclaredClasses();
            Class<?> translucentConversionListenerClazz = null;
            for (Class clazz : classes) {
                if (clazz.getSimpleName().contains("TranslucentConversionListener")) {
                    translucentConversionListenerClazz = clazz;
                }
            }

            Method convertToTranslucent = Activity.class.getDeclaredMethod("convertToTranslucent",
                    translucentConversionListenerClazz, ActivityOptions.class);
            convertToTranslucent.setAccessible(true);
            convertToTranslucent.invoke(activity, null, options);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Stores the callback before showing, because onDestroy and refreshUserInfo read it from the
     * static field.
     */
    public static void start(Activity activity, String url, String title, Callback callback) {
        NewBindIdCardFragment.pendingCallback = callback;
        HtmlFragment.builder()
                .setFragmentClass(NewBindIdCardFragment.class)
                .setEntryUrl(url).setNavigation(0)
                .setTitleText(title)
                .show(activity, ResUtils2.styleId("m4399.Operate.ViceDialog.Theme"), OperateActivity.class);
    }

    @Override
    protected int getLayoutId() {
        return ResUtils2.layoutId("m4399_ope_uc_new_bind_id_layout");
    }

    @Override
    protected void initViews() {
        super.initViews();
        // When the web view client reports, the window gets the layout-in-screen and inset-decor
        // flags if the fragment is still attached. The reported result itself is ignored.
        this.attachWebViewClient(new Callback() {
            @Override
            public void onResult(ApiResult wrapper) {
                if (getActivity() != null) {
                    getActivity().getWindow().setFlags(
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        if (bindDone) {
            // 重新拉取防沉迷认证状态
            refreshUserInfo();
        } else if (pendingCallback != null) {
            pendingCallback.onResult(ApiResult.CANCELLED);
            pendingCallback = null;
        }
        // The result is reported before super.onDestroy, and the close receiver is released last.
        super.onDestroy();
        WindowHelper.unregisterCloseReceiver(getActivity(), receiver);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (getActivity() != null) {
            // Passing 0,0 removes the enter animation.
            getActivity().overridePendingTransition(0, 0);
        }
        makeWindowTranslucent(getActivity());
        // Closes the host first, then sends four result codes to the binding error handler and
        // shows a toast for any other code.
        SecurityChecker.listen(new Callback() {
            @Override
            public void onResult(ApiResult wrapper) {
                CastGuard.rejectNonNull(wrapper.getData());
                finishActivity2();
                if (wrapper.getCode() == 606 || wrapper.getCode() == 607 || wrapper.getCode() == 608 || wrapper.getCode() == 609) {
                    LoginFlow.handleBindError(ProviderRegistry.getInstance().getActivity(), wrapper.getCode(), wrapper.getMessage());
                } else {
                    ToastUtils.show(wrapper.getMessage());
                }
            }
        });
        // The bridge and the listener are both set up before super.onViewCreated runs.
        webView.addJsInterface(this, "AppBridge");
        super.onViewCreated(view, savedInstanceState);
        receiver = WindowHelper.registerCloseReceiver(getActivity(), null, "vice");
        // When not windowed, the close icons are hidden, both containers get square corners and
        // the window attributes are set to fill the screen. When windowed, the layout is adjusted
        // for the orientation.
        if (!ProviderRegistry.getInstance().getPayProvider().isWindowed()) {
            findView(ResUtils2.id("m4399_ope_id_iv_close")).setVisibility(View.GONE);
            findView(ResUtils2.id("m4399_ope_id_iv_placeholder_close")).setVisibility(View.GONE);
            ((CornerLinearLayout) findView(ResUtils2.id("m4399_ope_id_cl_placeholder_container"))).setSquare(true);
            ((CornerLinearLayout) findView(ResUtils2.id("m4399_ope_id_cl_container"))).setSquare(true);
            if (getActivity() != null) {
                WindowManager.LayoutParams layoutAttrs = getActivity().getWindow().getAttributes();
                layoutAttrs.width = WindowManager.LayoutParams.MATCH_PARENT;
                layoutAttrs.height = WindowManager.LayoutParams.MATCH_PARENT;
            }
        } else {
            WindowHelper.adjustLayoutForOrientation(getActivity());
        }
        // Starts the progress image's frame animation, tinted with the gray color resource.
        ImageAnimHelper.startFrameAnimation((ImageView) findView(ResUtils2.id("m4399_id_iv_cpb")), ResUtils2.color(ResUtils2.colorId("m4399_ope_color_c6c6c6")), 1);
    }

    @Override
    public void onHostFinishing() {
        // Also cancels the exit animation, so the host closes without one.
        super.onHostFinishing();
        if (getActivity() != null) {
            getActivity().overridePendingTransition(0, 0);
        }
    }
}
