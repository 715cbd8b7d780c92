/*
 * Runs the bind-phone step after a login. configure, fed from an account answer, fills static
 * settings. startBindPhone checks them, keeps the caller's callback in a static field and, once
 * AccountGuard reports code 0, opens BindPhoneFragment full screen. The fragment's page reports
 * back through JavaScript, and onDestroy turns the last reported code into the result given to the
 * stored callback. Because settings and callback are static, a second startBindPhone replaces the
 * first one's callback.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.TextView;

import androidx.annotation.Keep;

import cn.m4399.operate.AccountGuard;
import cn.m4399.operate.AppUtils;
import cn.m4399.operate.Callback;
import cn.m4399.operate.PayListener;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.result.ApiResult;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.app.NavigationBar;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public abstract class LoginBindPhone {
    private static String bindPhoneUrl;
    private static String bindPhoneTitle;
    private static boolean bindPhoneEnabled;
    private static boolean bindPhoneSkippable;
    private static Callback bindPhoneCallback;

    /** The bind-phone step that the server asks of a login (its answer's "bind_phone"); none turns it off. */
    static void configure(JSONObject config) {
        // A null config clears every setting: disabled, no URL or title, not skippable.
        bindPhoneEnabled = config != null && config.optBoolean("enabled");
        bindPhoneUrl = config == null ? null : config.optString("url");
        bindPhoneTitle = config == null ? null : config.optString("title");
        bindPhoneSkippable = config != null && config.optBoolean("skippable");
    }

    public static void startBindPhone(final Activity activity, Callback callback) {
        if (!AppUtils.isActivityAlive(activity)) {
            return;
        }

        // When disabled or without a URL, the caller gets ApiResult.UNAVAILABLE at once and
        // nothing is stored; a dead activity gets no callback at all.
        if (!bindPhoneEnabled || TextUtils.isEmpty(bindPhoneUrl)) {
            callback.onResult(ApiResult.UNAVAILABLE);
            return;
        }

        // Stored before the guard check, so it is in place when the fragment's onDestroy reads it.
        bindPhoneCallback = callback;

        final PayListener pay = new PayListener() {
            @Override
            public void onResult(int resultCode, String message) {
                // Only code 0 opens the page; any other code leaves the stored callback uncalled.
                if (resultCode == 0) {
                    HtmlFragment.builder().setFragmentClass(BindPhoneFragment.class)
                            .setTitleText(bindPhoneTitle)
                            .setEntryUrl(bindPhoneUrl)
                            .setNavigation(0)
                            .showFullscreen(activity, OperateActivity.class);
                }
            }
        };

        AccountGuard.check(pay);
    }

    /**
     * 绑定手机的界面，封装使其能在独立形式下支持绑定手机。
     */
    public static class BindPhoneFragment extends HtmlFullScreenFragment
            implements Observer {

        /**
         * These start as 0 and null and are set by the page through onResult or result; onDestroy
         * reads them.
         */
        private int resultCode;
        private String resultMessage;

        @Override
        protected void initViews() {
            super.initViews();
            if (!AppUtils.isActivityAlive(getActivity())) {
                return;
            }

            // When skipping is not allowed, the fragment is made not cancelable and back is
            // intercepted.
            setCancelable(bindPhoneSkippable);
            // 切换帐号或用户登录成功后关闭过程界面。
            ProviderRegistry.getInstance().registerObserver(this);
            // js 中明确关闭网页。
            webView.addJsInterface(this, "bindPhoneCallback");

            // 返回
            NavigationBar toolBar =
                    new NavigationBar(findView(ResUtils2.viewId("m4399_navigation_bar")));

            toolBar.addTool(
                    ResUtils2.layoutId("m4399_ope_extension_nav_tools_single_text"), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finishActivity2();
                        }
                    });

            // Skippable: the right button is restyled as the skip text and the return button gets
            // setInvisible(false). Not skippable: setInvisible(false) is applied to the right
            // button itself.
            int buttonId = bindPhoneSkippable ? ResUtils2.viewId("m4399_nav_return")
                    : ResUtils2.viewId("m4399_operate_nav_right");
            if (bindPhoneSkippable) {
                // 设置跳过按钮样式
                TextView skip =
                        (TextView) findView(ResUtils2.viewId("m4399_operate_nav_right"));
                skip.setText(ResUtils2.getString(ResUtils2.stringId("m4399_ope_account_bind_skip")));
                skip.setTextSize(14);
                skip.setTextColor(ResUtils2.getColor(ResUtils2.colorId("m4399_ope_color_bind_skip")));
            }
            setInvisible(buttonId, false);
        }

        @Override
        public void onDestroy() {
            ApiResult result;
            Callback bindPhoneCallback = LoginBindPhone.bindPhoneCallback;

            // Codes 1 and 2 from the page, or any close when skippable, give success code 0;
            // otherwise the session is set inactive and failure code 1 is returned. Example:
            // closing a non-skippable page before it reports leaves resultCode at 0, so the
            // callback gets a failure.
            if (resultCode != 2 && resultCode != 1 && !bindPhoneSkippable) {
                // 中途关闭网页
                LoginFlow.setSessionActive(false);
                result = new ApiResult(1, false,
                        resultMessage);
            } else {
                // 跳过，成功
                result = new ApiResult(0, true, resultMessage);
            }
            bindPhoneCallback.onResult(result);
            ProviderRegistry.getInstance().unregisterObserver(this);
            super.onDestroy();
        }

        @JavascriptInterface
        @Keep
        public void onResult(int code, String message) {
            // Records the code, then closes; the callback is sent later from onDestroy, not here.
            resultCode = code;
            resultMessage = message;
            finishActivity2();
        }

        /**
         * 不可跳过绑定时拦截返回键。
         */
        @Override
        public boolean interceptBackPress() {
            return !bindPhoneSkippable;
        }

        /**
         * 标记绑定的回调结果
         */
        @JavascriptInterface
        @Keep
        public void result(int code, String message) {
            // Unlike onResult, this only records the code and keeps the page open; code 1 also
            // applies setInvisible(false) to the right button.
            resultCode = code;
            resultMessage = message;

            if (code == 1) {
                setInvisible(ResUtils2.viewId("m4399_operate_nav_right"), false);
            }
        }

        // 通知关闭
        @Override
        public void update(Observable o, Object arg) {
            // Only a UserModel notification closes the page; other notifications are ignored.
            if (arg instanceof UserModel) {
                finishActivity2();
            }
        }

        @Override
        protected void onRetry() {
            finishActivity2();
        }
    }
}
