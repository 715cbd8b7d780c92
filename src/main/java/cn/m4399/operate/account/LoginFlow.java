/*
 * Drives the start of OAuth login. startOauthFlow asks LoginWindow for the agreement label,
 * StartCallback either shows AgreementDialog or opens the login window directly, and RetryCallback
 * acts on the player's answer to the dialog. Failures reach the caller as result code 24 carrying
 * the original message.
 */
package cn.m4399.operate.account;

import android.app.Activity;

import cn.m4399.operate.AppUtils2;
import cn.m4399.operate.Callback;
import cn.m4399.operate.LoadingHelper;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.result.ApiResult;
import cn.m4399.operate.provider.ProviderRegistry;

/**
 * 登录流程主控
 */
public abstract class LoginFlow {

    public static void setSessionActive(boolean active) {
        AccountLogout.logoutAll(active);
    }

    public static void clearSession() {
        ProviderRegistry.getInstance().clearUser();
    }

    public static void startOauthFlow(Activity activity, int requestCode, Callback callback) {
        // 启动时，呈现协议同意框
        LoginWindow.getInstance().requestLabelIndex(
                new StartCallback(activity, requestCode, callback));
    }

    private static class StartCallback implements Callback {
        final Activity activity;
        final int requestCode;
        final Callback callback;

        StartCallback(Activity activity, int requestCode, Callback callback) {
            this.activity = activity;
            this.requestCode = requestCode;
            this.callback = callback;
        }

        @Override
        public void onResult(ApiResult result) {
            // A label with text opens the agreement dialog, and a failed answer whose code is
            // still 200 skips the dialog and opens the login window. Any other failure ends the
            // flow with code 24.
            if (result.isSuccess()) {
                new AgreementDialog(activity, (AccountCallbackBase) result.getData(),
                        new RetryCallback(this)).show();
            } else if (result.getCode() == 200) {
                LoginWindow.getInstance().start(activity, requestCode, callback);
            } else {
                callback.onResult(new ApiResult(24,
                        false, result.getMessage()));
            }
        }

        private static class RetryCallback implements Callback {
            final StartCallback outer;

            RetryCallback(StartCallback outer) {
                this.outer = outer;
            }

            @Override
            public void onResult(ApiResult result) {
                if (result.isSuccess()) {
                    LoginWindow.getInstance().start(outer.activity, outer.requestCode,
                            outer.callback);
                } else if (result.getCode() == 5) {
                    AppUtils2.exitProcess(ProviderRegistry.getInstance().getActivity());
                } else {
                    outer.callback.onResult(new ApiResult(24,
                            false, result.getMessage()));
                }
            }
        }
    }

    public static void handleBindError(final Activity activity, int resultCode,
            final String message) {
        // Only codes 606 to 609 do anything: on the UI thread, the loading view is dismissed, the
        // session is made inactive and the message is toasted. Any other code is ignored.
        boolean shouldShowToast = resultCode == 606
                || resultCode == 607
                || resultCode == 608
                || resultCode == 609;
        if (shouldShowToast) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LoadingHelper.dismiss(activity);
                    setSessionActive(false);
                    ToastUtils.showText(message);
                }
            });
        }
    }
}
