/*
 * Shows a translucent, top-anchored notice that a recorded clip succeeded. It appears three
 * seconds after showAutoDismiss is called and closes itself three seconds after it is built. A
 * scroll gesture closes it sooner. Every dismissal restarts the floating suspension on the owner
 * activity, unless the record container state is 2 or 6.
 */
package cn.m4399.operate.video.record.sus;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import cn.m4399.operate.DeviceInfo;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.StatusBarHelper;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.video.record.container.RecordContainer;

/**
 * Successful feedback tips after the end of the video
 */
class ClipSuccessDialog extends BaseDialog {
    private GestureDetector gestureDetector;
    private boolean scrolled;

    ClipSuccessDialog(Activity activity, BaseDialogBuilder builder) {
        super(activity, builder
                .setLayoutRes(ResUtils2.getLayoutId("m4399_record_sus_bubble_clip_success"))
                .setWidthRes(ResUtils2.getDimenId("m4399_ope_record_dialog_width_big_elevation"))
                .setWindowAnim(ResUtils2.getStyleId("m4399.Operate.Anim.Record.ClipSuccess"))
                .setThemeRes(ResUtils2.getStyleId("m4399.Operate.Theme.Dialog.Translucent.ClipSuccess")));
        // The owner activity is read later by dismiss, which restarts the suspension on it, and by
        // initViews, which measures the status bar.
        setOwnerActivity(activity);
    }

    static void showAutoDismiss(final Activity activity) {
        RecordContainer.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The activity may finish during the 3000 ms delay, so the check skips showing a
                // dialog on a dead window.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                new ClipSuccessDialog(activity, new BaseDialogBuilder()).show();
            }
        }, 3000L);
    }

    @Override
    public void dismiss() {
        int state = RecordContainer.getInstance().getState();
        // Both the timer and the scroll gesture reach this path, so the suspension is restarted
        // whichever one closes the dialog.
        if (state != 2 && state != 6) {
            RecordContainer.getInstance().startSuspension(getOwnerActivity());
        }
        super.dismiss();
    }

    @Override
    protected void initViews() {
        applyWidth();

        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // The top offset is 20dp, plus the status bar height in landscape when a navigation bar
        // exists; e.g. a 24dp status bar gives 44dp.
        layoutParams.y = DeviceInfo.getInfo().getConfig().isLandscape() && StatusBarHelper.getNavBarHeight() != 0 ?
                ResUtils2.dp(20) + StatusBarHelper.getStatusBarHeight(getOwnerActivity()) : ResUtils2.dp(20);
        window.setAttributes(layoutParams);
        window.setGravity(Gravity.TOP);
    }

    @Override
    protected void initData() {
        findViewById(ResUtils2.getId("m4399_record_clip_success_ll")).setElevation(ResUtils2.dp(4));
        RecordContainer.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                // After a scroll has already dismissed the dialog, the timer skips a second
                // dismiss, and with it a second restart of the suspension.
                if (!scrolled) {
                    dismiss();
                }
            }
        }, 3000L);

        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                dismiss();
                scrolled = true;
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches feed the detector only, and returning false leaves default handling in place.
        gestureDetector.onTouchEvent(event);
        return false;
    }
}
