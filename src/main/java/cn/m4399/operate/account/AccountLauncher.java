package cn.m4399.operate.account;

import android.app.Activity;

import cn.m4399.operate.AppUtils;
import cn.m4399.operate.Callback;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.result.ApiResult;

public abstract class AccountLauncher {
    /**
     * Opens the login again over the game, for the player to log in; the game hears of a login
     * through its listener, and a login that didn't happen is shown as a toast.
     */
    public static void showAccountPage(Activity activity) {
        if (ProviderRegistry.getInstance().getLegacyConfig() == null || !AppUtils.isActivityAlive(activity)) {
            return;
        }
        LoginFlow.startOauthFlow(activity, 0, new Callback() {
            @Override
            public void onResult(ApiResult result) {
                if (!result.isSuccess()) {
                    ToastUtils.show(result.getMessage());
                }
            }
        });
    }
}
