/*
 * Hands a finished payment's result to the caller, first showing any tips the pay server returns
 * for the order. Results with a code above 3 skip the request. Otherwise the order id is posted to
 * the tips endpoint. When tip content comes back non-empty and the current activity is alive, a
 * message dialog is shown and the result is delivered when it closes. Every other case delivers
 * the result at once.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.result.ApiResult;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.app.MessageDialog;

import org.json.JSONObject;

/**
 * The pay server's tips on a finished payment's order, shown over the game before the payment's
 * result is handed on.
 */
public class PayTipsDialog {
    /**
     * Optional second listener, called after the caller's callback with the same result.
     */
    private Callback callback;
    private String tipTitle;
    private String tipContent;

    /** The callback that also hears the result once the tips are done. */
    void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void show(final Callback payCallback) {

        PayManager manager = PayManager.getInstance();
        PayResult pay = manager.getPayResult();
        // A null detail becomes an empty string, and the same result object is delivered on every
        // path.
        final ApiResult result = new ApiResult(pay.code, pay.isSuccess(), pay.detail == null ? "" : pay.detail.toString());
        if (manager.getPayResult().code > 3) {
            // A payment that timed out or was aborted has no order to give tips on.
            deliver(payCallback, result);
            return;
        }

        net.Request.post()
                .url("https://m.4399api.com/openapiv2/pay-tips.html")
                .addBodyParam("porder", manager.getPayOid())
                .enqueue(new Callback() {
                    @Override
                    public void onResult(ApiResult answer) {
                        // A failed request, a missing JSON body or a missing "result" object all
                        // leave the tips null, which leads to direct delivery below.
                        JSONObject json = answer.isSuccess() ? ((net.Response) answer.getData()).getJson() : null;
                        JSONObject tip = json == null ? null : json.optJSONObject("result");
                        // optString returns an empty string for a missing key, so a result with no
                        // "content" also skips the dialog.
                        tipTitle = tip == null ? null : tip.optString("title");
                        tipContent = tip == null ? null : tip.optString("content");
                        Activity activity = ProviderRegistry.getInstance().getActivity();
                        // Tips are stored on this instance before the check, so the getters return
                        // them whether or not the dialog is shown.
                        if (TextUtils.isEmpty(getTipContent()) || !AppUtils.isActivityAlive(activity)) {
                            deliver(payCallback, result);
                            return;
                        }
                        MessageDialog dialog = new MessageDialog(activity, new BaseDialog.BaseDialogBuilder()
                                .setTitle(getTipTitle())
                                .setPositiveButtonRes(ResUtils2.stringId("m4399_action_confirm"), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface d, int which) {
                                        d.dismiss();
                                    }
                                }), getTipContent());
                        // Delivery is tied to dismissal, so it happens once however the dialog
                        // closes, whether by the confirm button or otherwise.
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface d) {
                                deliver(payCallback, result);
                            }
                        });
                        dialog.show();
                    }
                });
    }

    private void deliver(Callback payCallback, ApiResult result) {
        // The caller's callback is invoked first and must not be null; the optional listener
        // follows.
        payCallback.onResult(result);
        if (callback != null) {
            callback.onResult(result);
        }
    }

    /**
     * 充值提醒内容，默认返回 null。
     *
     * @return 充值的提醒字符串
     */
    public String getTipContent() {

        return tipContent;
    }

    /**
     * 充值提醒对话框的标题栏文字，默认返回 null。
     *
     * @return 标题栏文字字符串
     */
    public String getTipTitle() {

        return tipTitle;
    }
}
