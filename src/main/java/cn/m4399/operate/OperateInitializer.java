/*
 * Entry points that check the caller's arguments, then start the SDK. Init checks the activity,
 * config, game key and listener in that order and stops at the first one that fails. A failure
 * only writes an error log under ProviderRegistry.moduleName and returns, so the listener is never
 * called for a bad argument. When every check passes, UserRecorder.init runs, followed by
 * DeviceInfo.start. Later calls such as openAccountCenter need both a live registered activity and
 * a finished UserRecorder init.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import cn.m4399.operate.account.LoginFlow;
import cn.m4399.operate.provider.ProviderRegistry;

public abstract class OperateInitializer {

    public static void init(final Activity activity, final OperateConfig2 config,
            final DeviceInfo.LoginEventListener listener) {

        if (!checkActivity(activity)) {
            return;
        }

        if (!checkNotNull(config, "OpeConfig config")) {
            return;
        }

        if (!checkNotEmpty(config.getGameKey(), "String OpeConfig.mGameKey")) {
            return;
        }

        if (!checkNotNull(listener, "OperateCenter.OnInitGlobalListener listener")) {
            return;
        }

        // UserRecorder.init is posted to the activity's UI thread, so init may return before
        // recording starts; the SDK then starts and tells the listener.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UserRecorder.init(activity, config);
                DeviceInfo.getInstance().start(activity, listener);
            }
        });
    }

    /**
     * Returns whether object is non-null and logs "<name> cannot be null" when it is not.
     */
    private static boolean checkNotNull(Object object, String name) {
        boolean isLegal = object != null;
        if (!isLegal) {
            Log.e(ProviderRegistry.moduleName, name + " cannot be null");
        }
        return isLegal;
    }

    /**
     * TextUtils.isEmpty treats both null and "" as empty, so either one is rejected.
     */
    private static boolean checkNotEmpty(String string, String name) {
        boolean isLegal = !TextUtils.isEmpty(string);
        if (!isLegal) {
            Log.e(ProviderRegistry.moduleName, name + " cannot be empty");
        }
        return isLegal;
    }

    /**
     * Reports UserRecorder's own init state, which becomes true only after the posted Runnable in
     * init has run. It logs an error on each call that finds it false.
     */
    public static boolean isInited() {
        boolean isInited = UserRecorder.isInited();
        if (!isInited) {
            Log.e(ProviderRegistry.moduleName, ProviderRegistry.moduleName + " not inited");
        }
        return isInited;
    }

    /**
     * Uses the activity held by the registry, not one passed in. When that activity is alive and
     * init has finished, the only work done is marking the login session inactive on the UI
     * thread.
     */
    public static void openAccountCenter() {
        final Activity activity = ProviderRegistry.getInstance().getActivity();
        if (checkActivity(activity) && isInited()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LoginFlow.setSessionActive(false);
                }
            });
        }
    }

    /**
     * Accepts exactly what AppUtils.isActivityAlive accepts and logs one fixed message otherwise.
     */
    private static boolean checkActivity(Activity activity) {
        boolean isLegal = AppUtils.isActivityAlive(activity);
        if (!isLegal) {
            Log.e(ProviderRegistry.moduleName, "Activity cannot be null or isFinishing");
        }
        return isLegal;
    }
}
