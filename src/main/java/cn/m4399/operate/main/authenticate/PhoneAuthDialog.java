/*
 * A web dialog that exposes a bindPhoneCallback bridge to its page and records the code and
 * message the page reports. What dismissal does is left to the subclass, which must call close()
 * to actually shut the window.
 */
package cn.m4399.operate.main.authenticate;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import androidx.annotation.Keep;

import cn.m4399.operate.Logger2;
import cn.m4399.operate.provider.OperateCode;
import cn.m4399.operate.provider.ProviderRegistry;

import app.dialog.WebPageDialog;

abstract class PhoneAuthDialog extends WebPageDialog {
    // A page closed before it tells a result was cancelled.
    int resultCode = OperateCode.AUTH_CANCEL;
    String resultMessage;

    protected PhoneAuthDialog(Activity activity, String url) {
        super(activity, url, new BaseDialogBuilder());
        setOwnerActivity(activity);
    }

    @Override
    protected void initData() {
        super.initData();
        // The page reaches JsInterface.onResult under the name bindPhoneCallback.
        webView.addJsInterface(new JsInterface(), "bindPhoneCallback");
    }

    /** Closes the window, for the subclass's dismiss. */
    protected void close() {
        super.dismiss();
    }

    @Keep
    class JsInterface {
        @JavascriptInterface
        public void onResult(int code, String message) {
            Logger2.log("///=== Authentication after phone: %d, %s", code, message);
            // Page code 2 passes and marks the phone bound, -2 cancels, and 1 keeps the dialog
            // open. Any other code keeps the previous resultCode but still stores the message and
            // closes.
            switch (code) {
            case 1:
                // Nothing to deliver yet; the dialog stays open.
                return;
            case 2:
                resultCode = OperateCode.AUTH_PASSED;
                ProviderRegistry.getInstance().getUserModel().phoneBound = 2;
                break;
            case -2:
                resultCode = OperateCode.AUTH_CANCEL;
                break;
            default:
            }
            // Reached for every code except 1, so the message always matches the closing report.
            resultMessage = message;
            dismiss();
        }
    }

    @Override
    public abstract void dismiss();
}
