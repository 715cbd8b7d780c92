package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;

/** What a page of the SDK does on its way back to the game. */
public abstract class ActivityHelper {

    /** Tells the SDK's other pages over the game to close too. */
    public static void prepareExit(Activity activity) {
        // Scoped to this app's package, so no other app receives it.
        activity.sendBroadcast(new Intent(ReceiverFilters.ACTION_BACK_GAME).setPackage(activity.getPackageName()));
    }
}
