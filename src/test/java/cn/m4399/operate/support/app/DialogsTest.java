/*
 * Checks the SDK's dialogs on a started game. A MessageDialog built from a BaseDialogBuilder shows
 * its title, message and buttons, and passes each button's DialogInterface constant to its
 * listener. With one button and no title or message, the missing parts are hidden or never
 * inflated. ProgressDialog.showProgress shows a message from a string resource together with a
 * spinner image.
 */
package cn.m4399.operate.support.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.GameHost;
import cn.m4399.operate.ResUtils2;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    private Activity game;
    /**
     * Holds each click's which value in order; a new test instance brings a fresh list for each
     * test.
     */
    private final List<Integer> clicks = new ArrayList<>();
    private final DialogInterface.OnClickListener recorder = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            clicks.add(which);
        }
    };

    @Before
    public void startSdk() {
        game = GameHost.start(false);
    }

    /**
     * Finds a view by resource name; the generic return saves casts, and a wrong type fails where
     * the result is assigned.
     */
    private static <T extends View> T view(android.app.Dialog dialog, String id) {
        return dialog.findViewById(ResUtils2.id(id));
    }

    @Test
    public void messageDialogShowsItsTextAndButtonsCallBack() {
        MessageDialog dialog = new MessageDialog(game, new BaseDialog.BaseDialogBuilder()
                .setTitle("删除视频")
                .setNegativeButtonRes(ResUtils2.stringId("m4399_action_cancel"), recorder)
                .setPositiveButtonText("删除", recorder), "删除后无法恢复");
        dialog.show();

        assertEquals("删除视频", ((TextView) view(dialog, "m4399_id_tv_dialog_title")).getText().toString());
        assertEquals("删除后无法恢复", ((TextView) view(dialog, "m4399_component_tv_message")).getText().toString());
        TextView negative = view(dialog, "m4399_id_tv_negative");
        // The cancel string resource shows as its text.
        assertEquals("取消", negative.getText().toString());
        negative.performClick();
        ((TextView) view(dialog, "m4399_id_tv_positive")).performClick();
        // Clicks arrive in the order pressed: negative first, then positive.
        assertEquals(2, clicks.size());
        assertEquals(DialogInterface.BUTTON_NEGATIVE, (int) clicks.get(0));
        assertEquals(DialogInterface.BUTTON_POSITIVE, (int) clicks.get(1));
    }

    @Test
    public void loneButtonWithoutTitleOrMessage() {
        MessageDialog dialog = new MessageDialog(game, new BaseDialog.BaseDialogBuilder()
                .setPositiveButtonText("知道了", recorder), null);
        dialog.show();

        // The title view is present but GONE, while the message and negative views are not in the
        // layout at all.
        assertEquals(View.GONE, view(dialog, "m4399_id_tv_dialog_title").getVisibility());
        assertNull(view(dialog, "m4399_component_tv_message"));
        assertNull(view(dialog, "m4399_id_tv_negative"));
        // no divider between buttons: its stub is still there, uninflated
        assertNotNull(view(dialog, "m4399_id_stub_vertical_divider"));
        view(dialog, "m4399_id_tv_positive").performClick();
        assertEquals(DialogInterface.BUTTON_POSITIVE, (int) clicks.get(0));
    }

    @Test
    public void progressDialogShowsMessageAndSpinner() {
        // showProgress shows the dialog itself, so the test never calls show().
        ProgressDialog dialog = ProgressDialog.showProgress(game, ResUtils2.stringId("m4399_ope_loading"));

        assertTrue(dialog.isShowing());
        assertEquals("加载中…", ((TextView) view(dialog, "m4399_id_tv_progress_message")).getText().toString());
        // The spinner image has a drawable set.
        assertNotNull(((ImageView) view(dialog, "m4399_id_iv_cpb")).getDrawable());
    }
}
