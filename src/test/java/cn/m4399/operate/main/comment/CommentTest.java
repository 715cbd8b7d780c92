/*
 * Drives the comment prompt from active play time to the game box's comment page and back. A
 * signed-in player is set, and ticks are fed to the CommentChecker's private timer task by
 * reflection. At CommentChecker.ACTIVE_SECONDS a MessageDialog prompt appears, and its positive
 * button starts the operate activity. That host opens the box's detail screen on its comment tab
 * for a result. Once the server lists the player as having commented, a RESULT_OK return finishes
 * the host and a thanks toast shows.
 */
package cn.m4399.operate.main.comment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.GameHost;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.AppActiveTimer;
import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.app.MessageDialog;
import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class CommentTest {
    /**
     * JUnit makes a new instance per test method, so each test gets its own server; stopServer
     * stops it afterwards.
     */
    private final ApiServer server = ApiServer.start();

    /**
     * A field initializer may throw a checked exception only if every constructor declares it, so
     * this one declares Exception.
     */
    public CommentTest() throws Exception {
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A tick of the checker's foreground timer, with the foreground time counted so far. */
    private static void tick(long activeSeconds) throws Exception {
        // checkTask is private and is read from the registry's commentProvider, which must
        // therefore be a CommentChecker for the get to succeed.
        Field task = CommentChecker.class.getDeclaredField("checkTask");
        task.setAccessible(true);
        ((AppActiveTimer.TickListener) task.get(ProviderRegistry.getInstance().commentProvider))
                .onTick(true, activeSeconds, activeSeconds, 60);
    }

    @Test
    public void promptAfterActiveTimeOpensTheGamesCommentPage() throws Exception {
        // A player who logged in earlier starts the game.
        AppContext.init(RuntimeEnvironment.getApplication());
        UserModel player = new UserModel();
        // Player id 4001 is the same id later added to COMMENTED, so the server's check after the
        // return finds the comment.
        player.parse(ApiServer.signIn("4001", "玩家", 0));
        ProviderRegistry.getInstance().setUserModel(player);
        Activity game = GameHost.start(false);

        // Sixty seconds is below the threshold, so the prompt must not show yet.
        tick(60);
        assertFalse(ShadowDialog.getLatestDialog() instanceof MessageDialog);
        tick(CommentChecker.ACTIVE_SECONDS);
        // The prompt shows asynchronously, so the test waits for it instead of asserting at once.
        GameHost.until(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals("喜欢这款游戏吗？去游戏盒给它写个评价吧",
                ((TextView) prompt.findViewById(ResUtils2.id("m4399_component_tv_message"))).getText().toString());
        prompt.findViewById(ResUtils2.id("m4399_id_tv_positive")).performClick();

        // The page opens the game's comment tab in the game box, and asks the server again on return.
        PackageInfo box = new PackageInfo();
        box.packageName = "com.m4399.gamecenter";
        box.versionName = "7.1.0.0";
        shadowOf(game.getPackageManager()).installPackage(box);
        Intent page = shadowOf(game).getNextStartedActivity();
        Activity host = Robolectric.buildActivity(OperateActivity.class, page).setup().get();
        // Started for a result, so the return below is what triggers the server check.
        Intent detail = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals("com.m4399.gamecenter", detail.getPackage());
        assertEquals("gamedetail/activity", detail.getStringExtra("routerUrl"));
        assertEquals("comment", detail.getStringExtra("intent.extra.gamedetail.tab"));
        // Set before the result comes back, so the check that follows the return sees 4001 as
        // having commented.
        ApiServer.COMMENTED.add("4001");
        shadowOf(host).receiveResult(detail, Activity.RESULT_OK, null);
        assertTrue(host.isFinishing());
        GameHost.until(() -> "感谢你的评价".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("感谢你的评价", ShadowToast.getTextOfLatestToast());
    }
}
