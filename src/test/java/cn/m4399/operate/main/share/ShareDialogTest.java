/*
 * Checks the share dialog. open stores a ShareEntity under ShareDialogFragment.shareEntityKey and
 * launches the operate activity with ShareDialogFragment as its entry. It then builds the activity
 * that was started. With an entity, the dialog shows the title and starts a chooser for a result,
 * wrapping an ACTION_SEND that carries the description and link. With a null entity, the dialog
 * finishes at once.
 */
package cn.m4399.operate.main.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.GameHost;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.app.AbsActivity;

@RunWith(RobolectricTestRunner.class)
public class ShareDialogTest {

    /**
     * Returns the created host, not the game; Robolectric only records the launch on the game, so
     * the host is built from getNextStartedActivity.
     */
    private static Activity open(Activity game, ShareEntity entity) {
        Bundle args = new Bundle();
        args.putSerializable(ShareDialogFragment.shareEntityKey, entity);
        AbsActivity.newLauncher(game, OperateActivity.class).setEntryFragment(ShareDialogFragment.class)
                .setExtras(args).start();
        return Robolectric.buildActivity(OperateActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
    }

    @Test
    public void shareDialogHandsTheEntityToTheShareApps() {
        Activity game = GameHost.start(false);
        Activity dialog = open(game, new ShareEntity("萌萌超游", "一起来玩", "http://127.0.0.1:9/game.html"));
        assertEquals("萌萌超游", ((TextView) dialog.findViewById(ResUtils2.id("m4399_ope_id_tv_share_title"))).getText().toString());
        // The chooser is started for a result, and the dialog stays open until that result comes
        // back.
        Intent chooser = shadowOf(dialog).getNextStartedActivityForResult().intent;
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the description, one space, then the link.
        assertEquals("一起来玩 http://127.0.0.1:9/game.html", send.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(dialog.isFinishing());
        // The chooser's RESULT_OK return finishes the dialog.
        shadowOf(dialog).receiveResult(chooser, Activity.RESULT_OK, null);
        assertTrue(dialog.isFinishing());

        // Nothing to share: the dialog closes.
        assertTrue(open(game, null).isFinishing());
    }
}
