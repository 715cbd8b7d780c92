/*
 * Sends link strings through JumpDispatcher.dispatchJump and checks where each one ends. A link
 * may land on the clipboard with a toast, or in an OperateActivity page with its fragment and
 * arguments. Game-box links, without the box, open a tool page or a SupportDialog. openedPage
 * reads the game's next started intent, so each jump that opens a page is followed by one such
 * read.
 */
package cn.m4399.operate.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.m4399.operate.GameHost;
import cn.m4399.operate.SupportDialog;
import cn.m4399.operate.extension.index.HtmlOrientation;
import cn.m4399.operate.support.app.AbsActivity;

@RunWith(RobolectricTestRunner.class)
public class JumpDispatcherTest {
    private Activity game;

    @Before
    public void startSdk() {
        game = GameHost.start(false);
    }

    private Bundle openedPage(Class<?> fragment) {
        // getNextStartedActivity takes the intent it returns off the queue, so each call sees the
        // next page.
        Intent page = shadowOf(game).getNextStartedActivity();
        assertEquals(OperateActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(fragment.getName(), page.getStringExtra("AbsActivity.KEY_ENTRY_FRAGMENT"));
        return page.getBundleExtra(AbsActivity.KEY_PASSTHROUGH_ARGS);
    }

    @Test
    public void linksCopyOrOpenTheirPages() {
        // The copy: prefix puts the rest on the clipboard; the looper is idled before the
        // clipboard and toast are read.
        JumpDispatcher.dispatchJump(game, null, "copy:GIFT-2024");
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("GIFT-2024", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制", ShadowToast.getTextOfLatestToast());

        // The android-custom-title parameter is taken out of the address and becomes the page
        // title, leaving notice.html?id=1; navigation is 0.
        JumpDispatcher.dispatchJump(game, null, "http://127.0.0.1:9/notice.html?id=1&android-custom-title=公告");
        Bundle page = openedPage(HtmlFullScreenFragment.class);
        assertEquals("http://127.0.0.1:9/notice.html?id=1", page.getString("HtmlFragment.KEY_ENTRY_URL"));
        assertEquals("公告", page.getString("AbsFragment.KEY_FRAGMENT_TITLE"));
        assertEquals(0, page.getInt("HtmlFragment.KEY_NAVIGATION"));
    }

    @Test
    public void gameBoxLinksFallBackWithoutTheBox() {
        // A tool has a web page of its own, which opens instead.
        JumpDispatcher.dispatchJump(game, null,
                "jump-to-game-box-tool:http://127.0.0.1:9/tool.html&game-box-tool-title=攻略工具");
        shadowOf(Looper.getMainLooper()).idle();
        Bundle tool = openedPage(HtmlOrientation.class);
        assertEquals("http://127.0.0.1:9/tool.html", tool.getString("HtmlFragment.KEY_ENTRY_URL"));
        assertEquals("攻略工具", tool.getString("AbsFragment.KEY_FRAGMENT_TITLE"));

        // The forum has none: the player is asked to get the box.
        JumpDispatcher.dispatchJump(game, null, "jump-to-circle");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof SupportDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
