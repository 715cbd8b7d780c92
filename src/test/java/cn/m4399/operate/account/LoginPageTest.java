/*
 * Runs the login pages from a real game activity against the local ApiServer; the game's callback
 * writes each onChanged call to heard as the flag and the user's text. The game's start shows an
 * agreement, and agreeing starts OperateActivity, whose WebView loads the server's oauth page. The
 * tests act as the browser by posting the form and handing any redirect to the page's
 * WebViewClient. Other paths run through a bind-phone page, a game-box reply delivered as an
 * activity result, a one-key login from the SIM number and an account switch. loginFromHost starts
 * a second login so that a cancel can be read back as an ApiResult.
 */
package cn.m4399.operate.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.AccountSwitcher;
import cn.m4399.operate.DeviceInfo;
import cn.m4399.operate.EmptyDialogCallback;
import cn.m4399.operate.GameHost;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.account.onekey.cu.CuLoginActivity;
import cn.m4399.operate.aga.auth.ForeignFragmentTest;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.result.ApiResult;
import com.cocos.game.AppActivity;
import carrier.OneKeyAuth;
import standin.ApiServer;

/** The game's start opens the login, whose page logs a player in; cancel; a switch of player. */
@RunWith(RobolectricTestRunner.class)
public class LoginPageTest {
    /**
     * Each entry is the login flag, a space and the UserInfo text, which begins with "User: ["
     * followed by the uid and the name.
     */
    private final List<String> heard = new ArrayList<>();
    private ApiServer server;
    private AppActivity game;
    /**
     * The last login page opened; submit waits for it to finish.
     */
    private OperateActivity page;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
        // Two accounts whose username is u plus the uid and whose password is pw plus the uid, so
        // 5203 logs in as u5203 with pw5203.
        for (String uid : new String[]{"5203", "5204"}) {
            ApiServer.signIn(uid, "玩家" + uid, 0);
            ApiServer.PASSWORDS.put("u" + uid, "pw" + uid);
        }
        // The sign-ins above open sessions; clearing them means the session checks in each test
        // see only the logins that test makes.
        ApiServer.SESSIONS.clear();
        // No SIM number unless a test sets one for the one-key page.
        OneKeyAuth.simNumber = null;
        // A new process: no player held from an earlier test.
        ProviderRegistry.getInstance().checkCache();
        // The game activity's start is what shows the agreement that agree waits for.
        game = Robolectric.setupActivity(AppActivity.class);
        // The test hears what the game hears.
        DeviceInfo.getInstance().start(game, new EmptyDialogCallback() {
            @Override
            public void onFinished(boolean isLogin, UserInfo user) {
            }

            @Override
            public void onChanged(boolean login, UserInfo user) {
                heard.add(login + " " + user);
            }
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Agrees to the login's agreement; the login opens over the game. */
    private Intent agree() throws Exception {
        // agreement() returns the last showing AgreementDialog; confirming it makes the game start
        // the login activity, whose intent is returned.
        GameHost.until(() -> agreement() != null);
        agreement().findViewById(ResUtils2.id("m4399_id_tv_positive")).performClick();
        return shadowOf(game).getNextStartedActivity();
    }

    private WebView openLoginPage() throws Exception {
        // Setup and an idle looper let the page load its URL into the WebView before the WebView
        // is returned.
        page = Robolectric.buildActivity(OperateActivity.class, agree()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return page.findViewById(ResUtils2.id("m4399_native_webview"));
    }

    /** The agreement shown last. */
    private static Dialog agreement() {
        Dialog last = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Keeps the last match in shown order, so with two agreements open the newer one wins;
            // the result is null if none is showing.
            last = dialog instanceof AgreementDialog && dialog.isShowing() ? dialog : last;
        }
        return last;
    }

    /** Posts the page's form as its browser would, and follows where the server sends it. */
    private void submit(WebView web, String username, String password) throws Exception {
        // Posts to the URL the WebView last loaded and does not follow redirects, so that a 302
        // can be handed to the page instead.
        HttpURLConnection form = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        form.setInstanceFollowRedirects(false);
        form.setDoOutput(true);
        try (OutputStream out = form.getOutputStream()) {
            out.write(("username=" + username + "&password=" + password).getBytes("UTF-8"));
        }
        // Only a 302 yields a next URL, and the page's client must claim it; that is how a right
        // password finishes the page.
        String next = form.getResponseCode() == 302 ? form.getHeaderField("Location") : null;
        if (next != null) {
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, next));
        }
        // For a wrong password no redirect comes and the page stays open, and the test goes on
        // after this wait.
        GameHost.until(() -> page.isFinishing());
    }

    @Test
    public void gameStartOpensTheLoginPageWhereOnlyARightPasswordLogsThePlayerIn() throws Exception {
        WebView web = openLoginPage();
        // The oauth page is asked for with this game's client id.
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("/openapi/oauth.html?client_id=mmcy"));

        submit(web, "u5203", "wrong");
        assertTrue(heard.isEmpty());
        assertFalse(page.isFinishing());

        submit(web, "u5203", "pw5203");
        GameHost.until(() -> !heard.isEmpty());
        assertEquals(1, heard.size());
        assertTrue(heard.get(0).startsWith("true User: [5203,玩家5203,"));
        assertTrue(page.isFinishing());
        // A session on the server now maps to uid 5203.
        assertTrue(ApiServer.SESSIONS.containsValue("5203"));
    }

    @Test
    public void aLoginWhoseAnswerAsksForAPhoneCompletesOnceThePhoneIsBound() throws Exception {
        // bind_phone on the account makes the login answer ask for a bound phone; since it is not
        // skippable, the game hears nothing until the bind page reports back.
        ApiServer.ACCOUNTS.get("5203").put("bind_phone", new JSONObject().put("enabled", true)
                .put("url", "http://127.0.0.1:9/bind.html").put("title", "绑定手机").put("skippable", false));
        try {
            submit(openLoginPage(), "u5203", "pw5203");
            ActivityController<OperateActivity> bind = Robolectric.buildActivity(OperateActivity.class,
                    shadowOf(game).getNextStartedActivity()).setup();
            WebView web = bind.get().findViewById(ResUtils2.id("m4399_native_webview"));
            assertEquals("http://127.0.0.1:9/bind.html", shadowOf(web).getLastLoadedUrl());
            assertTrue(heard.isEmpty());
            // Calls onResult on the page's bindPhoneCallback object with 1 and a message, as the
            // bind page's script would; the bind page then finishes and the login completes.
            ForeignFragmentTest.call(shadowOf(web).getJavascriptInterface("bindPhoneCallback"), "onResult", 1, "已绑定");
            assertTrue(bind.get().isFinishing());
            bind.destroy();
            GameHost.until(() -> !heard.isEmpty());
            assertTrue(heard.get(0).startsWith("true User: [5203,玩家5203,"));
        } finally {
            // Reset in finally so the bind setting does not carry into later tests, whether or not
            // this one passes.
            LoginBindPhone.configure(null);
        }
    }

    /** The host's own login, over the one the start opened: its result. */
    private ApiResult[] loginFromHost() throws Exception {
        // Waits for the agreement shown at the game's start, then starts a second oauth flow; its
        // result lands in the array once that flow ends.
        GameHost.until(() -> agreement() != null);
        ApiResult[] result = new ApiResult[1];
        LoginFlow.startOauthFlow(game, 0, r -> result[0] = r);
        // Counts agreement dialogs among all those shown, since the first may still be open when
        // the second appears.
        GameHost.until(() -> ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AgreementDialog).count() > 1);
        return result;
    }

    @Test
    public void backOnTheLoginPageCancelsWith18() throws Exception {
        ApiResult[] result = loginFromHost();
        openLoginPage();
        page.onBackPressed();
        assertEquals(18, result[0].getCode());
        assertFalse(result[0].isSuccess());
        assertTrue(page.isFinishing());
    }

    /** The page's game-box login: the box (installed) is asked for this game's player. */
    private Intent askGameBox() throws Exception {
        PackageInfo box = new PackageInfo();
        // Registering this package makes the page report the box as installed.
        box.packageName = "com.m4399.gamecenter";
        shadowOf(game.getPackageManager()).installPackage(box);
        // openLoginPage runs the agreement path again, so each call gets a fresh page.
        Object js = shadowOf(openLoginPage()).getJavascriptInterface("javaWechatLoginSupport");
        assertEquals(true, ForeignFragmentTest.call(js, "isGameBoxInstalled"));
        ForeignFragmentTest.call(js, "doOauthLogin");
        // doOauthLogin starts the box for a result, with its oauth action, its package and this
        // game's key; the test then answers that request.
        Intent ask = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals("com.m4399.gamecenter.action.OAUTH", ask.getAction());
        assertEquals("com.m4399.gamecenter", ask.getPackage());
        assertEquals("mmcy", ask.getStringExtra("game_key"));
        return ask;
    }

    @Test
    public void gameBoxReplyLogsItsPlayerInAndItsCancelIs18() throws Exception {
        ApiServer.REFRESH_TOKENS.put("rt-5204", "5204");
        // The reply's uid, device id and refresh token; the server maps rt-5204 to 5204, so the
        // login comes back as that player.
        Intent reply = new Intent().putExtra("uid", 5204L).putExtra("udid", "box-device").putExtra("refresh_token", "rt-5204");
        Intent ask = askGameBox();
        shadowOf(page).receiveResult(ask, Activity.RESULT_OK, reply);
        GameHost.until(() -> !heard.isEmpty());
        assertTrue(heard.get(0).startsWith("true User: [5204,玩家5204,"));
        assertTrue(ApiServer.SESSIONS.containsValue("5204"));
        // The box's device id is kept for the pages that ask for it.
        assertEquals("box-device", ProviderRegistry.getInstance().getStoredUdid());

        // A second round runs with a host login waiting, so a cancel can be read as a code.
        ApiResult[] result = loginFromHost();
        ask = askGameBox();
        // A cancelled result ends the host's login with code 18 and finishes the page.
        shadowOf(page).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertEquals(18, result[0].getCode());
        assertTrue(page.isFinishing());

        // A reply without the player's data ends the login as well.
        result = loginFromHost();
        ask = askGameBox();
        // Here only the failure is checked, not a particular code.
        shadowOf(page).receiveResult(ask, Activity.RESULT_OK, null);
        assertFalse(result[0].isSuccess());
        assertTrue(page.isFinishing());
    }

    @Test
    public void aSwitchEndsThePreviousPlayersSessionAndKeepsTheNewOnes() throws Exception {
        submit(openLoginPage(), "u5203", "pw5203");
        GameHost.until(() -> !heard.isEmpty());

        // The switch opens the login again, so openLoginPage can agree and submit the second
        // player.
        AccountSwitcher.switchAccount(game);
        submit(openLoginPage(), "u5204", "pw5204");
        // The wait covers both the new callback and the server dropping the first player's
        // session, which may land later.
        GameHost.until(() -> heard.size() > 1 && !ApiServer.SESSIONS.containsValue("5203"));
        assertTrue(heard.get(heard.size() - 1).startsWith("true User: [5204,玩家5204,"));
        assertTrue(ApiServer.SESSIONS.containsValue("5204"));
        assertFalse(ApiServer.SESSIONS.containsValue("5203"));
    }

    @Test
    public void oneKeyLogsInThePlayerOfTheSimNumberAndBackIsItsCode() throws Exception {
        // The server finds the account by its bound phone, and the SIM number set below matches
        // it.
        ApiServer.ACCOUNTS.get("5204").put("bindedphone", "13800005204");
        OneKeyAuth.simNumber = "13800005204";
        CuLoginActivity oneKey = Robolectric.buildActivity(CuLoginActivity.class, agree()).setup().get();
        // The page shows the number masked, keeping the first three and the last four digits.
        assertEquals("138****5204", ((TextView) oneKey.findViewById(ResUtils2.id("ct_account_insensitive_phone"))).getText().toString());
        // Logging in without consent asks for it first.
        oneKey.findViewById(ResUtils2.id("ct_account_login_btn")).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the consent dialog lets the login go on to the player of that phone.
        GameHost.until(() -> !heard.isEmpty());
        assertTrue(heard.get(0).startsWith("true User: [5204,玩家5204,"));
        assertTrue(oneKey.isFinishing());

        ApiResult[] result = loginFromHost();
        oneKey = Robolectric.buildActivity(CuLoginActivity.class, agree()).setup().get();
        // Back on the one-key page ends the host's login with code 25 and its own message, not the
        // 18 that the web page gives.
        oneKey.onBackPressed();
        assertEquals(25, result[0].getCode());
        assertEquals("已取消本机号码登录", result[0].getMessage());
        assertTrue(oneKey.isFinishing());
    }
}
