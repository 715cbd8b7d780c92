/*
 * Web page dialog that shows a captcha page and listens for its result through a JavaScript bridge
 * named smVerify. A passing result is packed into VerifyParams with the page's rid, the pass flag,
 * the ab id given at construction and a fixed type. It is then sent to the callback as a success,
 * and the dialog is dismissed. Errors from the page are logged and shown as a toast, and a success
 * message that cannot be parsed shows a parse-error toast.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import androidx.annotation.Keep;

import cn.m4399.operate.result.ApiResult;

import cn.m4399.operate.Callback;
import cn.m4399.operate.Logger2;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.component.webview.AlWebView;

import app.dialog.WebPageDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The web page captcha dialog.
 */
public abstract class SmVerifyDialog extends WebPageDialog {
    private String abId;
    protected Callback callback;

    /** The captcha page at url, in the game's activity; a pass goes to callback with abId. */
    protected SmVerifyDialog(Activity activity, String url, String abId, Callback callback) {
        super(activity, url, new BaseDialog.BaseDialogBuilder());
        this.abId = abId;
        this.callback = callback;
    }

    @Override
    protected void initViews() {
        super.initViews();
        // The page reports its result through this object, there before the page loads.
        ((AlWebView) findViewById(ResUtils2.id("m4399_webview_parent"))).addJsInterface(new SmJsInterface(), "smVerify");
    }

    @Keep
    private class SmJsInterface {
        /**
         * Sent as the type parameter with every passing result.
         */
        private static final String VERIFY_TYPE = "2";

        @JavascriptInterface
        public void onError(String error, String message) {
            Logger2.log("******> validate failed: %s, %s", error, message);
            ToastUtils.showText(message);
        }

        @JavascriptInterface
        public void onSuccess(String msg) {
            try {
                JSONObject json = new JSONObject(msg);
                // A message whose pass is false or absent does nothing: there is no callback and
                // the dialog stays open.
                if (json.optBoolean("pass")) {
                    VerifyParams params = new VerifyParams()
                            .putParam("rid", json.optString("rid"))
                            .putParam("pass", String.valueOf(json.optBoolean("pass")))
                            .putParam("ab_id", abId)
                            .putParam("type", VERIFY_TYPE);

                    callback.onResult(new ApiResult(ApiResult.SUCCESS, params));

                    // Calls WebPageDialog's dismiss directly and skips any override of dismiss in
                    // subclasses of this dialog.
                    SmVerifyDialog.super.dismiss();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ToastUtils.show(ResUtils2.stringId("m4399_network_error_parse"));
            }
        }
    }
}
