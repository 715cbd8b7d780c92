package cn.m4399.operate;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/** Short toasts on the main thread, from any thread. */
public abstract class ToastUtils {

    public static void show(final String text) {
        // Posting to the main looper lets any thread show a toast. The toast appears later, not
        // before this returns.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppContext.getContext(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void show(int textRes) {
        show(ResUtils2.getString(textRes));
    }

    public static void showText(String text) {
        show(text);
    }

    public static void showToast(int textRes) {
        show(textRes);
    }

    /** Starts the intent from the app context; false when no app on the device handles it. */
    public static boolean tryStartActivity(Intent intent) {
        try {
            // NEW_TASK is needed to start an activity from a non-activity context. The flag is
            // added to the caller's own intent.
            AppContext.getContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** Starts one of the SDK's screens with the SDK's page transition. */
    public static void startActivity(Activity activity, Intent intent) {
        activity.startActivity(intent);
        AppContext.AnimationConfig animation = AppContext.animationConfig();
        // This must follow startActivity, or the transition won't apply to this start.
        activity.overridePendingTransition(animation.enterAnim, animation.exitAnim);
    }
}
