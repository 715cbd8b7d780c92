/*
 * Web dialog for account cancellation that gives its page an AppBridge. Through it the page can
 * log out and switch account, read the stored login type, and close either this dialog or the
 * whole user center. A security listener closes the dialog, sends four result codes to the binding
 * error handler and shows a toast for any other code.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import androidx.annotation.Keep;

import cn.m4399.operate.account.LoginFlow;
import cn.m4399.operate.extension.index.WindowHelper;
import cn.m4399.operate.SecurityChecker;
import cn.m4399.operate.CastGuard;
import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.AccountSwitcher;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.Callback;

import app.dialog2.ViceDialog;

import cn.m4399.operate.result.ApiResult;

public class CancelAccountHtmlDialog extends ViceDialog {

    public CancelAccountHtmlDialog(Activity activity, String title, String url, boolean isLaunchedFullScreen) {
        super(activity, url, new BaseDialog.BaseDialogBuilder().setTitle(title), isLaunchedFullScreen);
    }
    @JavascriptInterface
    @Keep
    public void logout() {
        // Bridge calls arrive on a WebView thread, so this work is posted to the UI thread. The
        // session is marked active before the account is switched on the registry's current
        // activity.
        getOwnerActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LoginFlow.setSessionActive(true);
                AccountSwitcher.switchAccount(ProviderRegistry.getInstance().getActivity());
            }});
    }

    @JavascriptInterface
    @Keep
    public String getLoginType() {
        // Falls back to the built-in default when no login type has been saved.
        return Prefs.getString("key_login_type", "4399");
    }

    @JavascriptInterface
    @Keep
    public void finish(boolean backToUcenter) {
        // true closes the user center through WindowHelper on the current activity. false
        // dismisses only this dialog.
        if (backToUcenter) {
            WindowHelper.closeUserCenter(ProviderRegistry.getInstance().getActivity());
        } else {
            dismiss();
        }
    }

    @Override
    protected void initData() {
        super.initData();
        SecurityChecker.listen(new Callback() {
            @Override
            public void onResult(ApiResult wrapper) {
                CastGuard.rejectNonNull(wrapper.getData());
                dismiss();
                if (wrapper.getCode() == 606 || wrapper.getCode() == 607 || wrapper.getCode() == 608 || wrapper.getCode() == 609) {
                    LoginFlow.handleBindError(ProviderRegistry.getInstance().getActivity(), wrapper.getCode(), wrapper.getMessage());
                } else {
                    ToastUtils.show(wrapper.getMessage());
                }
            }
        });
        webView.addJsInterface(this, "AppBridge");
    }
}
