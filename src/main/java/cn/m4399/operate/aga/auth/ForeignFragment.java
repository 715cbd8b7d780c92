/*
 * Shows a full-screen web page used abroad for login or realname checks, and refreshes the user if
 * the page reports a realname change. The page talks to this fragment through two bridges:
 * "android" (the inner class) and "AppBridge" (send). Both bridges can set realnameVerified. That
 * flag is read only in onDestroy, which then calls syncUserState to log in again, refresh
 * anti-addiction state and close the anti-addiction dialogs.
 */
package cn.m4399.operate.aga.auth;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;

import androidx.annotation.Keep;

import cn.m4399.operate.Callback;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.account.LoginResultChecks;
import cn.m4399.operate.playtime.anti.SecondaryDialogBase;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.provider.UserModel;

import cn.m4399.operate.result.ApiResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用外版本，用做登录或实名认证界面.
 */
public class ForeignFragment extends HtmlFullScreenFragment {
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The page reaches finishActivity and device under "android", and send under "AppBridge".
        webView.addJsInterface(new ForeignJsInterface(), "android");
        webView.addJsInterface(this, "AppBridge");
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Set from the page's bridge calls and read in onDestroy; once set it stays true for this
     * instance.
     */
    private boolean realnameVerified;

    @JavascriptInterface
    @Keep
    public void send(String json) {
        try {
            // A message without "name" yields "", which matches no event. Malformed JSON is only
            // logged, and the flag is left as it was.
            String event = new JSONObject(json).optString("name", "");
            if ("sec:abroad/realname/success".equals(event)
                    || "sec:guardian/updated".equals(event)
                    || "sec:realname/updated".equals(event)) {
                realnameVerified = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Keep
    private class ForeignJsInterface {
        @JavascriptInterface
        public void finishActivity(String ignore) {
            // The flag is set before finishing, so the onDestroy that follows runs syncUserState.
            ForeignFragment.this.realnameVerified = true;
            ForeignFragment.this.finishActivity2();
        }

        @JavascriptInterface
        public String device() {
            return ProviderRegistry.getInstance().getUid();
        }
    }

    private void syncUserState() {
        // Both steps run inside callbacks. A failure at either step shows its message as a toast
        // and stops there, so the dialogs are not closed.
        ProviderRegistry.getInstance().addLoginCallback(new Callback() {
            @Override
            public void onResult(ApiResult r) {
                if (!r.isSuccess()) {
                    ToastUtils.show(r.getMessage());
                    return;
                }
                final UserModel user = (UserModel) r.getData();
                ProviderRegistry.getInstance().getAntiAddictionGuard().refresh(user, false, true, new Callback() {
                    @Override
                    public void onResult(final ApiResult authRes) {
                        if (LoginResultChecks.needsRelogin(authRes)) {
                            ToastUtils.show(authRes.getMessage());
                            return;
                        }
                        // Broadcast the close action to the anti-addiction dialogs.
                        Intent intent = new Intent(SecondaryDialogBase.closeAction);
                        // This runs asynchronously, so the fragment may no longer have an
                        // activity; without one, no broadcast is sent.
                        if (getActivity() != null)
                            ForeignFragment.this.getActivity().sendBroadcast(intent);

                        if (LoginResultChecks.isLoginSuccess(authRes)) {
                            LoginResultChecks.resetSession();
                        }

                        ProviderRegistry.getInstance().getAntiAddictionGuard().update();
                    }
                });
            }
        });

        // The pending callback gets SUCCESS straight away, whatever the login callback reports
        // later.
        if (ProviderRegistry.getInstance().getPendingCallback() != null)
            ProviderRegistry.getInstance().getPendingCallback().onResult(ApiResult.SUCCESS);
    }

    @Override
    public void onDestroy() {
        // Refresh the user once the realname state has changed.
        if (realnameVerified)
            syncUserState();
        super.onDestroy();
    }
}
