package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

/** The soft keyboard over the SDK's pages. */
public abstract class SoftInputHelper {

    public static void hide(Activity activity) {
        // A null activity is ignored.
        if (activity == null) {
            return;
        }
        View focus = activity.getCurrentFocus();
        // With nothing focused, the decor view's token still names the window, so the keyboard can
        // still be hidden.
        View target = focus != null ? focus : activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
    }

    /** The page's root resizes above the keyboard when asked; else the keyboard pans over it. */
    public static void attach(Activity activity, View root, boolean adjustLayout) {
        // The mode applies to the whole window, not to one view.
        activity.getWindow().setSoftInputMode(adjustLayout
                ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }
}
