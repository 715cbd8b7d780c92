/*
 * Full-screen, cancelable variant of the phone-binding page. Its bridge stores the page's code in
 * resultCode; onResult also closes the dialog, while result only records the code. No security
 * listener is registered here.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import androidx.annotation.Keep;

import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.support.app.BaseDialog;

import app.dialog.WebPageDialog;

public class BindPhoneFullScreenDialog extends WebPageDialog {
    /**
     * Stays -2 if the page never reports a code.
     */
    public int resultCode = -2;

    public BindPhoneFullScreenDialog(Activity activity, String url) {
        super(activity, url, 2, new BaseDialog.BaseDialogBuilder().setCancelable(true).setWidthRes(ViewGroup.LayoutParams.MATCH_PARENT)
                .setLayoutRes(ResUtils2.layoutId("m4399_ope_support_fragment_html")).setThemeRes(android.R.style.Theme_Black_NoTitleBar_Fullscreen));
    }

    @JavascriptInterface
    @Keep
    public void onResult(int code, String action) {
        resultCode = code;
        dismiss();
    }

    @JavascriptInterface
    @Keep
    public void result(int code, String action) {
        resultCode = code;
    }

    @Override
    protected void initData() {
        super.initData();
        // Uses the same bridge name as BindPhoneDialog and is registered after super.initData.
        webView.addJsInterface(this, "bindPhoneCallback");
    }
}
