/*
 * Detects a display cutout by showing a fully transparent fullscreen dialog set to the short-edges
 * cutout mode. Once the dialog's decor view runs a posted task, its root window insets are read.
 * The result is stored in a static flag and, when asked, the cutout height goes to a callback. The
 * dialog is then dismissed, and a one-second main-thread timer dismisses it as well if the posted
 * task has not finished by then.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import cn.m4399.operate.result.ApiResult;
import cn.m4399.operate.extension.index.CutoutUtils;
import cn.m4399.operate.support.app.BaseDialog;

class NotchDetector {

    /**
     * Shared by all instances; it stays false until a detection finds root window insets, and it
     * is updated only then.
     */
    static boolean hasNotch;

    private int getCutoutMode() {
        return WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }

    private BaseDialog showFullscreenDialog(Activity activity) {

        BaseDialog dialog = new BaseDialog(activity,
                new BaseDialog.BaseDialogBuilder()
                        .setWidthRes(-1)
                        .setThemeRes(ResUtils2.getStyleId("m4399.Operate.Theme.Dialog.Fullscreen"))
                        .setLayoutRes(ResUtils2.getLayoutId("m4399_ope_support_dialog_confirm_message"))) {
            @Override
            protected void initViews() {
            }

            @Override
            protected void initData() {
            }
        };
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // Alpha 0 keeps the probing dialog invisible while it is shown.
        params.alpha = 0;
        // Short-edges mode lets the dialog's window reach into the cutout area, so its insets can
        // report the cutout.
        CutoutUtils.setCutoutMode(params, getCutoutMode());

        dialog.getWindow().setAttributes(params);

        dialog.show();

        return dialog;
    }

    /**
     * Height is the first bounding rect's bottom minus top in portrait, or right minus left in
     * landscape. A portrait rect from 0 to 80 gives 80. An empty rect list gives OK with 0, and a
     * null cutout gives NO_CUTOUT with 0.
     */
    private void reportCutout(DisplayCutout displayCutout, Callback callback) {
        int cutoutHeight = 0;
        ApiResult result;
        //displayCutout 不为空，说明该手机是刘海屏手机。
        if (null != displayCutout) {
            List<Rect> rectList = displayCutout.getBoundingRects();
            //rectList size大于0就说明刘海在屏幕中
            if (rectList.size() > 0) {
                boolean landscape = !DeviceInfo.getInstance().getConfig().isPortrait();
                int top = landscape ? rectList.get(0).right : rectList.get(0).bottom;
                int bottom = landscape ? rectList.get(0).left : rectList.get(0).top;

                cutoutHeight = top - bottom;
            }

            result = new ApiResult(ApiResult.OK, cutoutHeight);
        } else {
            result = new ApiResult(ApiResult.NO_CUTOUT, cutoutHeight);
        }

        callback.onResult(result);
    }

    /**
     * 检测是否为刘海屏，需要时通过回调返回刘海区域的高度
     */
    void detectNotch(Activity activity, final Callback callback, final boolean report) {
        final BaseDialog dialog = showFullscreenDialog(activity);
        final View decor = dialog.getWindow().getDecorView();
        final AtomicBoolean finished = new AtomicBoolean(false);
        if (decor != null) {
            // The task runs on a later pass of the main loop, after the dialog is shown, when root
            // insets can be read. If they are still null, the flag and callback are left
            // untouched.
            decor.post(new Runnable() {
                @Override
                public void run() {
                    WindowInsets rootWindowInsets = decor.getRootWindowInsets();
                    if (null != rootWindowInsets) {
                        hasNotch = null != rootWindowInsets.getDisplayCutout();
                        if (report) {
                            reportCutout(rootWindowInsets.getDisplayCutout(), callback);
                        }
                    }
                    dialog.dismiss();
                    finished.set(true);
                }
            });
        }

        // Fallback in case the posted task has not run within 1000 ms. The callback is not invoked
        // on this path.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!finished.get()) {
                    dialog.dismiss();
                }
            }
        }, 1000L);
    }

    void applyNotchPadding(WindowManager.LayoutParams attr) {
        // Puts the caller's window attributes into the same short-edges cutout mode used for
        // detection.
        CutoutUtils.setCutoutMode(attr, getCutoutMode());
    }

    void applyFullscreen(Activity activity) {
        DialogWindowUtils.fitActivityWindow(activity);
    }
}
