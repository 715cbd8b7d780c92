package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.result.ApiResult;

/**
 * Runs the session loading for an activity when supported.
 */
public abstract class ActivityChecker {
    /**
     * Load the session with the given activity, or report the result directly.
     *
     * @param activity The {@link Activity} to use.
     * @param callback To be called with the result.
     */
    public static void requestWithActivity(Activity activity, Callback callback) {
        // Not supported means the caller passes without a session load.
        if (isSupported()) {
            if (AppUtils.isActivityAlive(activity)) {
                SessionLoader.loadSession(activity, callback);
            } else {
                Logger2.warn("activity not valid");
                // A dead or finishing activity blocks the request instead of loading the session.
                callback.onResult(ApiResult.BLOCKED);
            }
        } else {
            callback.onResult(ApiResult.PASS);
        }
    }

    /** Whether the game asks for the login check (its config's checkEnable, on by default). */
    public static boolean isSupported() {
        return ProviderRegistry.getInstance().getLegacyConfig().isCheckEnable();
    }
}
