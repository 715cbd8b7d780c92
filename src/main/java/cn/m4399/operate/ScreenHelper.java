package cn.m4399.operate;

import android.app.Activity;
import android.view.WindowManager;

/** Keeps the activity's screen on, as while a recording runs. */
public abstract class ScreenHelper {
    public static void keepAwake(Activity activity) {
        // An activity that AppUtils doesn't find alive is skipped, and its window is left as it
        // is.
        if (AppUtils.isActivityAlive(activity)) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
