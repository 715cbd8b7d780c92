/*
 * Starts the OAuth login flow so the player can log in with another account. A failed result is
 * shown to the player as a toast, and a success needs no handling here.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.account.LoginFlow;
import cn.m4399.operate.result.ApiResult;

/** Lets the player log in with another account. */
public abstract class AccountSwitcher {

    public static void switchAccount(Activity activity) {
        LoginFlow.startOauthFlow(activity, 25, new Callback() {
            @Override
            public void onResult(ApiResult result) {
                if (!result.isSuccess()) {
                    ToastUtils.show(result.getMessage());
                }
            }
        });
    }
}
