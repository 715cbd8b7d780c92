package cn.m4399.operate;

import android.content.IntentFilter;

/** Filters of the broadcasts that the SDK's pages send each other. */
public abstract class ReceiverFilters {

    /** The player goes back to the game: the SDK's pages over it close. */
    public static final String ACTION_BACK_GAME = "cn.m4399.operate.action.BACK_GAME";

    public static IntentFilter backGameFilter() {
        // Each call gives a new filter, so a receiver may add actions to its own.
        return new IntentFilter(ACTION_BACK_GAME);
    }
}
