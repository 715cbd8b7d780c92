package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.provider.ProviderRegistry;

/** Tells that the game is to exit (a face verification's exit button): the exit callback closes it. */
public abstract class GameExitNotifier {

    /**
     * @param killProcess whether the game's process ends too, beyond its activity
     */
    public static void notifyExit(boolean killProcess, ExitCallback callback) {
        // Read before the callback, so the process exit gets the same activity.
        Activity activity = ProviderRegistry.getInstance().getActivity();
        Logger2.info("Game exits, process killed: %b", killProcess);
        callback.onExit(activity);
        // The activity closes first; the process ends afterwards, and only when asked.
        if (killProcess) {
            AppUtils2.exitProcess(activity);
        }
    }
}
