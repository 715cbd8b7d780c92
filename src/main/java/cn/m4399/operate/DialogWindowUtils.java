/*
 * Adjusts fullscreen dialog and activity windows on Android P and later so content can use the
 * display cutout area. Both public entry points take the orientation from an activity and pass a
 * window to applyWindowFlags. That method acts only when the window's theme sets windowFullscreen:
 * it sets the short-edges cutout mode, then in portrait lays content out behind the system bars,
 * and otherwise clears those layout flags.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.util.TypedValue;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.m4399.operate.extension.index.CutoutUtils;

public abstract class DialogWindowUtils {
    public static void fitDialogWindow(Dialog dialog) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The owner activity supplies the orientation; the window that changes is the dialog's
            // own.
            Activity activity = dialog.getOwnerActivity();
            applyWindowFlags(dialog.getWindow(), isPortrait(activity));
        }
    }

    private static void applyWindowFlags(Window window, boolean isPortrait) {
        // Repeated guard: the cutout-mode constant exists only from P, so on older versions
        // nothing changes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        if (window != null && isWindowFullscreen(window)) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            CutoutUtils.setCutoutMode(layoutParams,
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
            window.setAttributes(layoutParams);
            // In portrait the content is laid out behind the system bars, otherwise these layout
            // flags are cleared.
            View decorView = window.getDecorView();
            // In portrait the visibility is replaced with exactly these two flags, dropping any
            // others already set; otherwise only these two are removed and the rest are kept.
            int systemUi =
                isPortrait ? View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    : decorView.getSystemUiVisibility()
                        & ~(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            decorView.setSystemUiVisibility(systemUi);
        }
    }

    public static boolean isPortrait(Activity activity) {
        boolean portrait = false;
        if (AppUtils.isActivityAlive(activity)) {
            @SuppressWarnings("deprecation") Display display =
                activity.getWindowManager().getDefaultDisplay();
            @SuppressWarnings("deprecation") int orientation = display.getRotation();
            // Rotation 0 or 180 counts as portrait, as does a requested portrait orientation even
            // when the display is rotated; an activity that is not alive gives false.
            portrait = orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180
                || activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        return portrait;
    }

    private static boolean isWindowFullscreen(Window window) {
        boolean result = false;

        TypedValue value = new TypedValue();
        window.getContext().getTheme().obtainStyledAttributes(new int[] {
            android.R.attr.windowFullscreen
        }).getValue(0, value);

        // A theme without the attribute yields a non-boolean type, so the window then counts as
        // not fullscreen.
        if (value.type == TypedValue.TYPE_INT_BOOLEAN) {
            result = value.data != 0;
        }

        return result;
    }

    public static void fitActivityWindow(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            applyWindowFlags(activity.getWindow(), isPortrait(activity));
        }
    }
}
