/*
 * Exercises the account side of the SDK with a started game and a player held in ProviderRegistry.
 * setUp registers a game callback through DeviceInfo whose onChanged and onLogout calls are
 * written to heard, so the tests see what the game is told. Logins go through LoginWindow with a
 * prepared ApiResult, and GameHost.await hands back what the window delivers, so the tests can
 * compare the code the caller gets with the code fed in. LoginResultChecks is tested directly as
 * rules over a code and a success flag.
 */
package cn.m4399.operate.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import cn.m4399.operate.DeviceInfo;
import cn.m4399.operate.EmptyDialogCallback;
import cn.m4399.operate.GameHost;
import cn.m4399.operate.OperateInitializer;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.UserStore;
import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.result.ApiResult;
import standin.ApiServer;

/** The login's result delivery, logout and the account page, the login result's classification. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Entries such as "changed true 2002" and "logout false", in the order the callbacks fired.
     */
    private final List<String> heard = new ArrayList<>();
    private ApiServer server;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
        game = GameHost.start(false);
        DeviceInfo.getInstance().start(game, new EmptyDialogCallback() {
            @Override
            public void onFinished(boolean isLogin, UserInfo user) {
            }

            @Override
            public void onChanged(boolean login, UserInfo user) {
                // getUid is called without a null check, so a change reported with no user would
                // fail the test here.
                heard.add("changed " + login + " " + user.getUid());
            }

            @Override
            public void onLogout(boolean force) {
                heard.add("logout " + force);
            }
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static UserModel player(JSONObject account) {
        UserModel user = new UserModel();
        user.parse(account);
        return user;
    }

    /**
     * start must run before handleResult so the window holds cb when the result arrives; the
     * ApiResult that reaches cb is what this returns.
     */
    private ApiResult login(ApiResult result) throws InterruptedException {
        return GameHost.await(cb -> {
            LoginWindow.getInstance().start(game, 0, cb);
            LoginWindow.getInstance().handleResult(result);
        });
    }

    @Test
    public void logoutFromTheAccountCentreEndsTheSessionEverywhereAndOpensTheLoginAgain() throws Exception {
        UserModel user = player(ApiServer.signIn("2001", "玩家", 0));
        ProviderRegistry.getInstance().setUserModel(user);

        // Opening the account centre here ends the session: both the held player and the stored
        // one turn invalid, and the game hears a logout that is not forced.
        OperateInitializer.openAccountCenter();
        assertFalse(ProviderRegistry.getInstance().getUserModel().isValid());
        assertFalse(UserStore.load().isValid());
        assertTrue(heard.contains("logout false"));
        // The server drops the session keyed by the player's state only once its request lands,
        // hence the wait.
        GameHost.until(() -> !ApiServer.SESSIONS.containsKey(user.state));
        assertFalse(ApiServer.SESSIONS.containsKey(user.state));
        // The login opens again, with the agreement the server's login label holds.
        GameHost.until(() -> ShadowDialog.getLatestDialog() instanceof AgreementDialog);
        Dialog agreement = ShadowDialog.getLatestDialog();
        assertTrue(agreement.isShowing());
    }

    @Test
    public void loginResultsReachTheGameUnderTheirCodes() throws Exception {
        // The mapping traced here: 18 stays 18; 607 reports failure under 607 even with its
        // success flag set; 3 becomes 25; and 200 with a player becomes 16 with success.
        ApiResult cancelled = login(new ApiResult(18, false, "取消"));
        assertEquals(18, cancelled.getCode());
        assertFalse(cancelled.isSuccess());
        ApiResult frozen = login(new ApiResult(607, true, "冻结"));
        assertEquals(607, frozen.getCode());
        assertFalse(frozen.isSuccess());
        assertEquals(25, login(new ApiResult(3, false, "错误")).getCode());

        ApiResult in = login(new ApiResult(200, true, "success", player(ApiServer.signIn("2002", "新玩家", 0))));
        assertEquals(16, in.getCode());
        assertTrue(in.isSuccess());
        // The data carries the UserModel passed in, which also becomes the held player and makes
        // the game hear onChanged.
        assertEquals("2002", ((UserModel) in.getData()).uid);
        assertEquals("2002", ProviderRegistry.getInstance().getUserModel().uid);
        assertTrue(heard.contains("changed true 2002"));
        // The login starts the play-time count: its first heartbeat reaches the server.
        GameHost.until(() -> ApiServer.ACCOUNTS.get("2002").has("play_time"));
        // The first heartbeat records a play time of 1 on the account.
        assertEquals(1, ApiServer.ACCOUNTS.get("2002").optInt("play_time"));
        // The greeting banner shows over the game a second later.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        PopupWindow banner = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(banner.isShowing());
        assertEquals("新玩家，欢迎回来", ((TextView) banner.getContentView()).getText().toString());
    }

    @Test
    public void resultsAreToldApartAsLoggedInReadyOrToLogInAgain() {
        // Logged in means code 100 or 200 with success set; 201 does not count.
        assertTrue(LoginResultChecks.isLoginSuccess(new ApiResult(100, true, "")));
        assertTrue(LoginResultChecks.isLoginSuccess(new ApiResult(200, true, "")));
        assertFalse(LoginResultChecks.isLoginSuccess(new ApiResult(201, true, "")));
        // Ready accepts 202 and rejects 0 even with success set.
        assertTrue(LoginResultChecks.isAccountReady(new ApiResult(202, true, "")));
        assertFalse(LoginResultChecks.isAccountReady(new ApiResult(0, true, "")));
        // Relogin is needed for 200 without success, or for 402 even with success, but not for a
        // successful 200.
        assertTrue(LoginResultChecks.needsRelogin(new ApiResult(200, false, "")));
        assertTrue(LoginResultChecks.needsRelogin(new ApiResult(402, true, "")));
        assertFalse(LoginResultChecks.needsRelogin(new ApiResult(200, true, "")));
    }
}
