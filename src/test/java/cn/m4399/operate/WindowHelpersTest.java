package cn.m4399.operate;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.app.MessageDialog;

@RunWith(RobolectricTestRunner.class)
public class WindowHelpersTest {

    private static MessageDialog fullscreenDialog(Activity game) {
        MessageDialog dialog = new MessageDialog(game, new BaseDialog.BaseDialogBuilder()
                .setThemeRes(ResUtils2.styleId("m4399.Operate.Theme.Dialog.Fullscreen")), "全屏");
        // as the SDK's dialogs do, so the helpers can read the orientation
        dialog.setOwnerActivity(game);
        dialog.show();
        return dialog;
    }

    @Test
    public void fullscreenDialogReachesIntoTheCutoutWhenTheGameAsks() {
        MessageDialog dialog = fullscreenDialog(GameHost.start(true));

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
}
