/*
 * Runs a player authentication. If the current user's state is in the skip set, it reports a skip
 * at once. Otherwise it shows a progress dialog and posts the SDK info plus that state. On success
 * it opens the returned page in a PhoneAuthDialog, and dismissing that dialog delivers the final
 * code and message to the listener. A failed request reports AUTH_ERROR with the request's
 * message.
 */
package cn.m4399.operate.main.authenticate;

import android.app.Activity;

import cn.m4399.operate.Callback;
import cn.m4399.operate.PayListener;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.provider.OperateCode;
import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.support.app.ProgressDialog;

import java.util.HashSet;

import cn.m4399.operate.result.ApiResult;
import net.Request;

public class AuthLauncher {
    private void notifyResult(PayListener listener, int code, int resId) {
        listener.onResult(code, ResUtils2.getString(resId));
    }

    public void authenticate(Activity activity, PayListener listener) {
        // Membership is tested with the user's state string; when the set holds no entries, every
        // call goes on to the server.
        if (skippedStates.contains(ProviderRegistry.getInstance().getUserModel().state)) {
            notifyResult(listener, OperateCode.AUTH_SKIP, ResUtils2.stringId("m4399_ope_auth_logic_skip"));
            return;
        }
        final ProgressDialog progressDialog = ProgressDialog.showProgress(activity, ResUtils2.stringId("m4399_ope_loading"));

        Request.post()
                .url("https://m.api.example/openapiv2/flex-index.html")
                .setBodyParams(ProviderRegistry.getInstance().getSdkInfo().with("state", ProviderRegistry.getInstance().getUserModel().state))
                .enqueueAs(AuthCallback.class, new Callback() {
                    @Override
                    public void onResult(ApiResult result) {
                        // Dismissed before branching so the spinner closes on both success and
                        // failure.
                        progressDialog.dismiss();
                        if (result.isSuccess()) {
                            startAuth(activity, (AuthCallback) result.getData(), listener);
                        } else {
                            listener.onResult(OperateCode.AUTH_ERROR, result.getMessage());
                        }
                    }
                });
    }

    /** Opens the server's authentication page; its result reaches the listener when it closes. */
    private void startAuth(Activity activity, AuthCallback event, final PayListener listener) {
        new PhoneAuthDialog(activity, event.url) {
            @Override
            public void dismiss() {
                // close() runs the real window dismissal; calling dismiss() here would re-enter
                // this override.
                close();
                // resultCode starts as AUTH_CANCEL, so a page closed without reporting reaches the
                // listener as a cancel.
                listener.onResult(resultCode, resultMessage);
            }
        }.show();
    }

    /**
     * Raw set of user states that skip authentication; static, so it is shared by every launcher.
     */
    static final HashSet skippedStates = new HashSet<>();

}
