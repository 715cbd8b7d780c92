/*
 * Runs the game box side of OAuth login. startGameBoxOauth sends the game key to the game center
 * app with request code 520, and handleActivityResult reads its reply. A good reply saves the
 * udid, stores the login type and cloud extension in Prefs, and trades the refresh token for an
 * account through ProviderRegistry; a cancelled or unreadable reply becomes failed result 18. Each
 * branch for code 520 passes a result to LoginWindow and finishes the activity, the success branch
 * only once the account request answers.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import cn.m4399.operate.AppUtils2;
import cn.m4399.operate.Callback;
import cn.m4399.operate.ErrorReporter;
import cn.m4399.operate.Logger2;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.result.ApiResult;
import cn.m4399.operate.provider.ProviderRegistry;

class GameBoxOauthHandler {
    private void handleLoginIntent(Activity activity, Intent data) {
        String user;
        // Example: a uid put in as the long 12345 ends up as the string "12345". An intent with no
        // uid extra gives the empty string.
        if (data.hasExtra("uid")) {
            try {
                user = data.getStringExtra("uid");
                // uid 可能以 long 类型传入，此时字符串读取为 null
                if (user == null) {
                    user = String.valueOf(data.getLongExtra("uid", 0L));
                }
            } catch (Exception e) {
                user = String.valueOf(data.getLongExtra("uid", 0L));
            }
        } else {
            user = "";
        }

        String cloud = data.hasExtra("cloud_ext") ?
                data.getStringExtra("cloud_ext") : "";
        // The login type and cloud extension are stored before the token request starts, so they
        // stay saved whether or not the refresh succeeds.
        Prefs.putString("key_login_type", data.getStringExtra("account_type"));
        Prefs.putString("key_cloud_ext", cloud);
        performTokenRefresh(activity, data.getStringExtra("refresh_token"), user, cloud);
    }

    private void performTokenRefresh(final Activity activity, final String token,
            final String user, final String cloud) {
        ProviderRegistry.getInstance().requestAccount(token, user, cloud, new Callback() {
            @Override
            public void onResult(ApiResult result) {
                // On success, onLoginError builds the final result; on failure, the server's own
                // result is reported and forwarded.
                if (result.isSuccess()) {
                    onLoginError(activity, result, token, user);
                    return;
                }

                GameBoxOauthHandler.this.reportRefreshResult(activity, result);
            }
        });
    }

    private void finishWithResult(Activity activity, ApiResult result) {
        LoginWindow.getInstance().handleResult(result);
        activity.finish();
    }

    /**
     * The refreshed account is the player who logged in through the game box.
     */
    private void onLoginError(Activity activity, ApiResult result,
            String refreshToken, String user) {
        // Wraps the refresh result together with the user parsed into its AccountResultBase; the
        // cast needs requestAccount's success data to be that type.
        finishWithResult(activity, new ApiResult(result, ((AccountResultBase) result.getData()).user));
    }

    private void reportRefreshResult(Activity activity, ApiResult result) {
        // Reported under the same action as an unreadable game box reply, but with stage "refresh"
        // plus the server's code and message, so the two failures can be told apart.
        new ErrorReporter().withAction("login.auth.refresh_token")
                .withEntryActivity(activity)
                .withStatusCode(result.getCode())
                .withErrorResponse(result.getMessage())
                .withField("game_box_version", AppUtils2.getGameBoxVersionName())
                .withField("stage", "refresh")
                .report();
        LoginWindow.getInstance().handleResult(result);
        activity.finish();
    }

    void handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Logger2.log("After GameBox Oauth: requestCode: %s, resultCode: %s, Intent: %s",
                requestCode, resultCode, data == null ? "empty intent" : String.valueOf(data.getExtras()));
        // Replies to other request codes are left alone.
        if (requestCode == 520) {
            // RESULT_OK with null data falls to the last branch. That reports the error, passes a
            // failed result to the login window, and closes the activity.
            if (resultCode == Activity.RESULT_OK && data != null) {
                // 解析游戏盒返回登录信息
                ProviderRegistry.getInstance().saveUdid(data.getStringExtra("udid"));
                handleLoginIntent(activity, data);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // Cancelling in the game box reaches the login window as failed result 18 with the
                // user-cancelled message.
                finishWithResult(activity, new ApiResult(18,
                        false, ResUtils2.stringId("m4399_ope_account_login_user_cancelled")));
            } else {
                new ErrorReporter().withAction("login.auth.refresh_token")
                        .withIntent(data)
                        .withStatusCode(resultCode)
                        .withField("game_box_version", AppUtils2.getGameBoxVersionName())
                        .withField("stage", "parse")
                        .report();
                finishWithResult(activity, new ApiResult(18,
                        false, ResUtils2.stringId("m4399_ope_account_login_user_cancelled")));
            }
        }
    }

    void startGameBoxOauth(Fragment fragment, String action) {
        Intent intent = new Intent(action).setPackage("com.m4399.gamecenter");
        // The box asks its player to let this game (its key) log in, and replies to request 520.
        intent.putExtra("game_key", ProviderRegistry.getInstance().getLegacyConfig().getGameKey());
        fragment.startActivityForResult(intent, 520);
    }
}
