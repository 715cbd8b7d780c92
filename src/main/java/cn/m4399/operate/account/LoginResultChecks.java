/*
 * Static checks that sort an ApiResult by its code, plus a helper that asks the login window to
 * log in again after binding.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.result.ApiResult;

public abstract class LoginResultChecks {

    public static void resetSession() {
        LoginWindow.getInstance().loginAfterBind();
    }

    public static boolean isLoginSuccess(ApiResult result) {
        int code = result.getCode();
        return code == 100 || code == 200;
    }

    public static boolean needsRelogin(ApiResult result) {
        int code = result.getCode();
        // Any failed result needs a new login, and so do codes 401 to 403 even when marked
        // successful.
        return !result.isSuccess()
                || code == 401
                || code == 402
                || code == 403;
    }

    public static boolean isAccountReady(ApiResult result) {
        int code = result.getCode();
        return code == 100
                || code == 200
                || code == 201
                || code == 202;
    }
}
