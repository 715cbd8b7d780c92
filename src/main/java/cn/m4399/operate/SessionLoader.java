/*
 * Lets only one SessionTask exist at a time, held in the static pendingSession.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.result.ApiResult;

public abstract class SessionLoader {
    private static SessionTask pendingSession;

    /**
     * A call while a task is pending does not build a second task. It replaces that task's
     * callback, so only the latest caller hears the result. Either way, start() is then called on
     * the single task.
     */
    public static void loadSession(Activity activity, final Callback callback) {
        if (pendingSession == null) {
            pendingSession = createSession(activity, new Callback() {
                @Override
                public void onResult(ApiResult result) {
                    // Clearing the field before forwarding lets the next loadSession build a fresh
                    // task.
                    pendingSession = null;
                    callback.onResult(result);
                }
            });
        } else {
            pendingSession.setCallback(new Callback() {
                @Override
                public void onResult(ApiResult result) {
                    pendingSession = null;
                    callback.onResult(result);
                }
            });
        }

        pendingSession.start();
    }

    private static SessionTask createSession(Activity activity, Callback callback) {
        return new SessionTask(activity, callback);
    }
}
