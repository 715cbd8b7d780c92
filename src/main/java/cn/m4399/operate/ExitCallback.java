package cn.m4399.operate;

import android.app.Activity;

/** What is done as the game exits: the game's activity closes. */
public class ExitCallback {

    public void onExit(Activity activity) {
        // Only an activity that AppUtils reports alive is finished.
        if (AppUtils.isActivityAlive(activity)) {
            activity.finish();
        }
    }
}
