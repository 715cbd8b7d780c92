/*
 * Starts an ApiServer and a fresh game host for each test, then drives InitGate.runWhenReady,
 * AccountManager.checkAccount and OpenApiChecker.check through GameHost.await and until, which run
 * the main looper while answers arrive. logIn makes an account from ApiServer.signIn the current
 * UserModel in ProviderRegistry, and loadingShows reports whether the latest dialog is still up.
 * Server state sits in static maps, so clearing SESSIONS changes the answer for the same player.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.result.ApiResult;
import standin.ApiServer;

/** The gates a login passes before it completes, and the account check after it. */
@RunWith(RobolectricTestRunner.class)
public class LoginGatesTest {
    private ApiServer server;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
        game = GameHost.start(false);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Parses the account JSON into a new UserModel and makes it the registry's current player,
     * which the gates and checks read.
     */
    private static UserModel logIn(JSONObject account) {
        UserModel user = new UserModel();
        user.parse(account);
        ProviderRegistry.getInstance().setUserModel(user);
        return user;
    }

    private static boolean loadingShows() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }

    @Test
    public void gateChecksThePlayersSessionWithTheServer() throws Exception {
        logIn(ApiServer.signIn("1001", "玩家", 0));
        // A second load while one runs takes its place: only the later caller hears.
        ApiResult[] first = new ApiResult[1];
        InitGate.getInstance().runWhenReady(game, r -> first[0] = r);
        ApiResult on = GameHost.await(cb -> InitGate.getInstance().runWhenReady(game, cb));
        assertTrue(on.isSuccess());
        assertEquals("1001", ((UserModel) on.getData()).uid);
        assertNull(first[0]);
        // The login's loading stays over the game for the login to close as it completes.
        assertTrue(loadingShows());
        // No login completes here, so the test closes the loading itself before the next check.
        ProviderRegistry.getInstance().loginUi().dismiss();

        // With the server's sessions gone, the same player's check fails with code 401 and no
        // loading is left showing.
        ApiServer.SESSIONS.clear();
        ApiResult off = GameHost.await(cb -> InitGate.getInstance().runWhenReady(game, cb));
        assertFalse(off.isSuccess());
        assertEquals(401, off.getCode());
        assertFalse(loadingShows());
    }

    @Test
    public void gateAnswersAtOnceWhenTheSdkIsNotReadyTheCheckIsOffOrTheActivityIsGone() throws Exception {
        // A finished activity gets BLOCKED back at once.
        Activity gone = Robolectric.buildActivity(Activity.class).setup().get();
        gone.finish();
        assertSame(ApiResult.BLOCKED, GameHost.await(cb -> InitGate.getInstance().runWhenReady(gone, cb)));

        OperateConfig2.OperateConfigBuilder builder = new OperateConfig2.OperateConfigBuilder(game).setGameKey("mmcy");
        // checkEnable is set directly on the builder's field, and with it off the gate answers
        // PASS.
        builder.checkEnable = false;
        DeviceInfo.getInstance().setConfig(builder.build());
        assertSame(ApiResult.PASS, GameHost.await(cb -> InitGate.getInstance().runWhenReady(game, cb)));

        // With no config at all, the gate answers FAILURE.
        DeviceInfo.getInstance().setConfig(null);
        assertSame(ApiResult.FAILURE, GameHost.await(cb -> InitGate.getInstance().runWhenReady(game, cb)));
    }

    @Test
    public void accountCheckTakesTheRealNameStateOrShowsTheVipNotice() throws Exception {
        // This account carries idcard_state 2 and id_checked_real true. The wait ends once
        // checkAccount has applied them to the current player.
        JSONObject account = ApiServer.signIn("1002", "实名玩家", 0).put("idcard_state", 2).put("id_checked_real", true);
        logIn(account);
        AccountManager.getInstance().checkAccount();
        GameHost.until(() -> ProviderRegistry.getInstance().getUserModel().idCheckedReal);
        UserModel user = ProviderRegistry.getInstance().getUserModel();
        assertEquals(2, user.idCardState);
        // A state of 2 leaves the ID card not editable.
        assertFalse(user.idCardEditable);

        // The second account carries a vip_notice object, whose content has to appear in the
        // notice dialog's message view.
        logIn(ApiServer.signIn("1003", "会员", 2).put("vip_notice",
                new JSONObject().put("title", "会员到账").put("content", "VIP2 已开通")));
        AccountManager.getInstance().checkAccount();
        GameHost.until(() -> ShadowDialog.getLatestDialog() instanceof VipNoticeDialog);
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertEquals("VIP2 已开通", ((TextView) notice.findViewById(ResUtils2.id("m4399_component_tv_message"))).getText().toString());
    }

    @Test
    public void openApiCheckPassesOnceThenRefusesWhileCoolingDownUntilItEnds() throws Exception {
        assertSame(ApiResult.PASS, GameHost.await(OpenApiChecker::check));
        // A second check straight after the first is refused, and its toast appears once the main
        // looper runs.
        assertSame(ApiResult.BLOCKED, GameHost.await(OpenApiChecker::check));
        GameHost.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("操作太频繁，请稍后再试", ShadowToast.getTextOfLatestToast());
        // The cooldown ends also when its ticks were missed, as when the device slept through it.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
        ShadowLooper.idleMainLooper();
        assertSame(ApiResult.PASS, GameHost.await(OpenApiChecker::check));
    }
}
