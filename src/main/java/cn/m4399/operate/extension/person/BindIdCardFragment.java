/*
 * Shows the ID-card binding web page in OperateActivity and reports the outcome once through a
 * static callback. start stores the callback and display settings in static fields, registers a
 * security listener and opens the page. The page calls send through the AppBridge bridge, and send
 * sets bindDone. onDestroy then uses bindDone either to refresh user state and report SUCCESS or
 * to report CANCELLED. Because all of this is static, a later start overwrites what an earlier one
 * set.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;

import androidx.annotation.Keep;

import cn.m4399.operate.account.LoginFlow;
import cn.m4399.operate.account.LoginResultChecks;
import cn.m4399.operate.extension.index.BaseCornerFragment;
import cn.m4399.operate.SecurityChecker;
import cn.m4399.operate.CastGuard;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.app.NavigationBar;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.AccountSwitcher;
import cn.m4399.operate.Callback;

import cn.m4399.operate.result.ApiResult;

import org.json.JSONException;
import org.json.JSONObject;

public class BindIdCardFragment extends BaseCornerFragment {
    /**
     * Set by send when the page reports a finished binding. onDestroy reads it to choose between
     * refresh-then-success and cancel.
     */
    private boolean bindDone;

    /**
     * Every path that reports a result sets this to null afterwards, so each stored callback hears
     * at most one result.
     */
    private static Callback resultCallback;
    private static int orientation = -1;
    private static int hasNavText = 0;
    /**
     * Holds the full-screen black theme for landscape, otherwise the translucent style.
     * onViewCreated compares against it.
     */
    private static int themeId;
    private static boolean showNavTools = true;

    /**
     * Must run before the fragment exists, because onViewCreated reads the static fields set here.
     * Example: landscape true with navText null gives the full-screen theme and hasNavText 1, so
     * no nav button is added.
     */
    public static void start(Activity activity, boolean landscape, int screenOrientation, String navText, String urlSuffix, Callback callback) {
        compact = landscape;
        resultCallback = callback;
        orientation = screenOrientation;
        themeId = landscape ? android.R.style.Theme_Black_NoTitleBar_Fullscreen : ResUtils2.styleId("m4399.Operate.Theme.Activity.Translucent");

        // 0 adds the navigation text button, 1 leaves it out
        hasNavText = navText == null ? 1 : 0;

        final ProgressDialog dialog = new ProgressDialog(activity, ResUtils2.stringId("m4399_ope_loading"));
        // A successful result goes to the binding error handler and the caller is not told. Any
        // other result is passed to the caller wrapped in a new ApiResult.
        SecurityChecker.listen(new Callback() {
            @Override
            public void onResult(ApiResult wrapper) {
                dialog.dismiss();
                if (wrapper.isSuccess()) {
                    CastGuard.rejectNonNull(wrapper.getData());
                    LoginFlow.handleBindError(ProviderRegistry.getInstance().getActivity(), wrapper.getCode(), wrapper.getMessage());
                    return;
                }

                // Null when the flow already reported; it is cleared right after so onDestroy
                // cannot also report CANCELLED.
                if (resultCallback != null) {
                    resultCallback.onResult(new ApiResult(wrapper));
                    resultCallback = null;
                }
            }
        });
        HtmlFragment.builder().setFragmentClass(BindIdCardFragment.class).setEntryUrl(urlSuffix).setTitleText(navText)
                .show(activity, themeId, OperateActivity.class);
    }

    /**
     * Waits for a login result through the registry. On success it starts an anti-addiction
     * refresh with the returned UserModel and reports SUCCESS at once, without waiting for that
     * refresh. On failure it only shows the message, so resultCallback stays pending.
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
                                    // A relogin case only shows the message. Otherwise a
                                    // login-success result resets the session, and in both of
                                    // those cases the guard is updated.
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

                    if (resultCallback != null) {
                        resultCallback.onResult(ApiResult.SUCCESS);
                        resultCallback = null;
                    }
                    return;
                }
                ToastUtils.show(wrapper.getMessage());
            }
        });
    }

    /**
     * Adds one text tool to the container's navigation bar, but only when start got a non-null
     * navText. Tapping the tool acts like a container click.
     */
    private void addNavButton() {
        if (hasNavText == 0) {
            NavigationBar navigationBar = new NavigationBar(findView(ResUtils2.id("m4399_ope_id_ll_container")));
            navigationBar.addTool(ResUtils2.layoutId("m4399_ope_extension_nav_tools_single_text"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onContainerClick();
                }
            });
        }
    }

    /**
     * Switches account only while attached, but finishes the host either way.
     */
    @Override
    protected void onContainerClick() {
        if (getActivity() != null) {
            AccountSwitcher.switchAccount(getActivity());
        }
        finishActivity2();
    }

    /**
     * The three named messages mark binding done and keep the page open. Any other message marks
     * it done and closes the page only when params.ok is the string "1", e.g.
     * {"name":"x","params":{"ok":"1"}}. Malformed JSON is printed and ignored.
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
     * The result is reported before super.onDestroy. With bindDone set, the report comes later
     * from refreshUserInfo.
     */
    @Override
    public void onDestroy() {
        if (bindDone) {
            // 重新拉取防沉迷认证状态
            refreshUserInfo();
        } else if (resultCallback != null) {
            resultCallback.onResult(ApiResult.CANCELLED);
            resultCallback = null;
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        webView.addJsInterface(this, "AppBridge");
        // Skips the orientation request only for the translucent theme on Android 8.0 (API 26),
        // where the platform rejects a fixed orientation for translucent activities.
        if (themeId != ResUtils2.styleId("m4399.Operate.Theme.Activity.Translucent") || Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setOrientation(orientation);
        }
        super.onViewCreated(view, savedInstanceState);
        if (showNavTools) {
            addNavButton();
        }
    }
}
