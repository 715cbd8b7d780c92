/*
 * Static front over the RecordContainer singleton: each method fetches the instance afresh and
 * forwards to one of its methods, so callers never hold the container themselves.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.video.record.container.RecordContainer;

public abstract class ContainerHelper {
    public static void resumeIfShown(Activity activity) {
        // The login check and start run only when the container reports it can start.
        if (getContainer().checkCanStart()) {
            getContainer().checkLoginAndProceed(activity);
        }
    }

    public static void subscribe(Activity activity, String key, Callback callback) {
        getContainer().playVideo(activity, key, callback);
    }

    public static void removeByKey(String key) {
        getContainer().onRecordFailed(key);
    }

    private static RecordContainer getContainer() {
        return RecordContainer.getInstance();
    }

    public static boolean isShowing() {
        return getContainer().isSupported();
    }
}
