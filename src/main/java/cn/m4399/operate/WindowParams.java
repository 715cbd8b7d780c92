package cn.m4399.operate;

import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;

/**
 * Layout of a small floating window over the activity: top left, its own size, not focusable,
 * translucent.
 */
public abstract class WindowParams {
    public static WindowManager.LayoutParams create() {
        // FLAG_NOT_FOCUSABLE leaves key input with the activity beneath; FLAG_LAYOUT_NO_LIMITS
        // lets the window extend past the screen's edges.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        // With this gravity, the params' x and y count from the top left corner.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        return params;
    }
}
