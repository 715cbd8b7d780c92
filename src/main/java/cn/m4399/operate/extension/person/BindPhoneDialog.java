/*
 * Web dialog for phone binding. Its page sends a result code back through the bindPhoneCallback
 * bridge, and the code is kept in resultCode so it can be read after the dialog closes. A security
 * listener closes the dialog early, sends four specific codes to the binding error handler and
 * shows a toast for any other code.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import androidx.annotation.Keep;

import cn.m4399.operate.account.LoginFlow;
import cn.m4399.operate.SecurityChecker;
import cn.m4399.operate.CastGuard;
import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.Callback;

import app.dialog2.ViceDialog;

import cn.m4399.operate.result.ApiResult;

public class BindPhoneDialog extends ViceDialog {
    /**
     * Stays -2 until the page calls onResult or result.
     */
    public int resultCode = -2;

    public BindPhoneDialog(Activity activity, String title, String url, boolean landscape) {
        super(activity, url, new BaseDialog.BaseDialogBuilder().setTitle(title), landscape);
    }

    @JavascriptInterface
    @Keep
    public void onResult(int code, String action) {
        resultCode = code;
        dismiss();
    }

    /**
     * Only records the code. Unlike onResult, it leaves the dialog open.
     */
    @JavascriptInterface
    @Keep
    public void result(int code, String action) {
        resultCode = code;
    }

    @Override
    protected void initData() {
        super.initData();
        SecurityChecker.listen(new Callback() {
            @Override
            public void onResult(ApiResult wrapper) {
                CastGuard.rejectNonNull(wrapper.getData());
                dismiss();
                // The listener dismisses the dialog before handling the code, on both branches.
                if (wrapper.getCode() == 606 || wrapper.getCode() == 607 || wrapper.getCode() == 608 || wrapper.getCode() == 609) {
                    LoginFlow.handleBindError(ProviderRegistry.getInstance().getActivity(), wrapper.getCode(), wrapper.getMessage());
                } else {
                    ToastUtils.show(wrapper.getMessage());
                }
            }
        });
        webView.addJsInterface(this, "bindPhoneCallback");
    }
}
