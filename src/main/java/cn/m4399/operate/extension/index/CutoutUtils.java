/*
 * Sets a window's display-cutout layout mode to the given mode value.
 */
package cn.m4399.operate.extension.index;

import android.view.WindowManager;

public abstract class CutoutUtils {

    public static void setCutoutMode(WindowManager.LayoutParams params, int mode) {
        params.layoutInDisplayCutoutMode = mode;
    }
}
