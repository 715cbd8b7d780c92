package com.norvabex.sspsdk;

import android.content.Context;
import android.text.TextUtils;

import com.norvabex.sspsdk.ad.AdLoaderImpl;
import com.norvabex.sspsdk.ad.DeviceInfo;
import com.norvabex.sspsdk.util.AppContext;

/**
 * The SDK's entry: {@link #init} once with the app's config, then {@link #createAdNative} for a
 * loader of every ad kind.
 */
public final class QySdk {
    private QySdk() {
    }

    public interface InitCallBack {
        void success();

        void fail(int code, String msg);
    }

    /** Fails with code 1 without a context or an app id. */
    public static void init(Context context, QySdkConfig config, InitCallBack callBack) {
        // All three problems give the same code 1 and message. A null callback simply gets no
        // answer.
        if (context == null || config == null || TextUtils.isEmpty(config.getAppId())) {
            if (callBack != null) {
                callBack.fail(1, "context or app id is empty");
            }
            return;
        }
        // These are set only after the checks, so a failed init leaves them untouched.
        AppContext.init(context);
        DeviceInfo.init(config);
        if (callBack != null) {
            // Runs on the caller's thread, before init returns.
            callBack.success();
        }
    }

    /**
     * Returns a new loader on each call. Nothing here checks that init ran first.
     */
    public static IQYNative createAdNative(Context context) {
        return new AdLoaderImpl(context);
    }
}
