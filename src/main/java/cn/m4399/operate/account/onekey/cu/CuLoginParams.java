package cn.m4399.operate.account.onekey.cu;

import android.app.Activity;
import android.content.Intent;

import cn.m4399.operate.AuthParams;
import cn.m4399.operate.Callback;
import cn.m4399.operate.ClickItems;

import onekey.OneKeyContext;

/**
 * Supplies the login page with its callback and UI settings through the one-key context.
 */
public abstract class CuLoginParams implements AuthParams {
    abstract Callback getCallback();

    abstract ClickItems getUiConfig();

    /**
     * Opens the one-key page over activity for the carrier's masked number; callback gets the
     * access code, or the page's code (80200 back, 80201 another login way).
     */
    public static void open(Activity activity, String phoneNo, String accessCode, final Callback callback) {
        final ClickItems uiConfig = new ClickItems();
        OneKeyContext.getInstance().setParams(new CuLoginParams() {
            @Override
            Callback getCallback() {
                return callback;
            }

            @Override
            ClickItems getUiConfig() {
                return uiConfig;
            }
        });
        activity.startActivity(new Intent(activity, CuLoginActivity.class)
                .putExtra("UcLoginActivity.KEY_DESENSITISED_PHONE_NO", phoneNo)
                .putExtra("UcLoginActivity.KEY_DESENSITISED_ACCESS_CODE", accessCode));
    }
}
