/*
 * Checks how the SDK's windows treat a display cutout, depending on the flag passed to
 * GameHost.start. With the flag on, the fullscreen OperateActivity and a fullscreen MessageDialog
 * both use the short-edges cutout mode, and the dialog lays its content behind the system bars in
 * portrait. With the flag off, the dialog keeps the default mode. Starting with the flag on also
 * shows a probe dialog that closes once the main looper runs.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.app.MessageDialog;

@RunWith(RobolectricTestRunner.class)
public class WindowHelpersTest {

    /**
     * Builds a message dialog with the fullscreen dialog theme and shows it at once, so callers
     * can read its window attributes as they were applied.
     */
    private static MessageDialog fullscreenDialog(Activity game) {
        MessageDialog dialog = new MessageDialog(game, new BaseDialog.BaseDialogBuilder()
                .setThemeRes(ResUtils2.styleId("m4399.Operate.Theme.Dialog.Fullscreen")), "全屏");
        // as the SDK's dialogs do, so the helpers can read the orientation
        dialog.setOwnerActivity(game);
        dialog.show();
        return dialog;
    }

    @Test
    public void fullscreenScreensReachIntoTheCutoutWhenTheGameAsks() {
        Activity game = GameHost.start(true);
        HtmlFragment.builder().setEntryUrl("http://127.0.0.1:9/").showFullscreen(game, OperateActivity.class);
        // The fullscreen call only starts OperateActivity from the game; building that intent
        // through setup runs the activity's lifecycle, so its window attributes are in place for
        // the check below.
        OperateActivity host = Robolectric.buildActivity(OperateActivity.class,
                Shadows.shadowOf(game).getNextStartedActivity()).setup().get();
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                host.getWindow().getAttributes().layoutInDisplayCutoutMode);

        MessageDialog dialog = fullscreenDialog(game);

        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                dialog.getWindow().getAttributes().layoutInDisplayCutoutMode);
        // in portrait the content is laid out behind the system bars
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE,
                dialog.getWindow().getDecorView().getSystemUiVisibility());
    }

    @Test
    public void dialogKeepsItsWindowWithoutNotchSupport() {
        MessageDialog dialog = fullscreenDialog(GameHost.start(false));

        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT,
                dialog.getWindow().getAttributes().layoutInDisplayCutoutMode);
    }

    @Test
    public void notchProbeAtStartLeavesNothingOverTheGame() {
        GameHost.start(true);
        // The probe must be the latest dialog right after start, and it closes itself once the
        // work posted to the main looper runs.
        Dialog probe = ShadowDialog.getLatestDialog();
        assertTrue(probe.isShowing());

        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertFalse(probe.isShowing());
        // this device has no cutout
        assertFalse(StatusBarHelper.isImmersiveEnabled());
        // After the probe finishes, immersive mode stays off and the navigation bar height reads
        // as 0.
        assertEquals(0, StatusBarHelper.getNavBarHeight());
    }
}
