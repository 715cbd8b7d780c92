/*
 * Process-wide singleton that runs a request on the activity's UI thread only after the SDK holds
 * its config, and otherwise reports failure.
 */
package cn.m4399.operate;

import android.app.Activity;

import java.util.concurrent.atomic.AtomicBoolean;

import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.result.ApiResult;

public class InitGate {

    private static final AtomicBoolean checkingFlag = new AtomicBoolean(false);
    private static final AtomicBoolean pendingFlag = new AtomicBoolean(false);

    /**
     * INSTANCE is built when InstanceHolder is first loaded, which class initialization does once
     * even with several threads.
     */
    public static InitGate getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /** Ready once the game's init has given the SDK its config. */
    private boolean isReady() {
        return ProviderRegistry.getInstance().getLegacyConfig() != null;
    }

    /**
     * Both outcomes are decided on the UI thread. If the registry has a legacy config, the
     * activity and callback go to ActivityChecker.requestWithActivity. If not, the callback gets
     * ApiResult.FAILURE and no retry is made.
     */
    public void runWhenReady(final Activity activity, final Callback callback) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isReady()) {
                    // 已就绪时，直接执行任务
                    ActivityChecker.requestWithActivity(activity, callback);
                } else {
                    callback.onResult(ApiResult.FAILURE);
                }
            }
        });
    }

    abstract static class InstanceHolder {
        private static final InitGate INSTANCE = new InitGate();
    }
}
