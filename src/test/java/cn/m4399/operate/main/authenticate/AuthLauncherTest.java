/*
 * Checks AuthLauncher.authenticate against a local ApiServer. The player for uid 5001 is placed
 * straight into ProviderRegistry, and authenticate makes its request and, on success, opens a
 * PhoneAuthDialog whose JsInterface is called as the web page would. Each callback is recorded in
 * heard, so every test compares the whole list and catches extra or missing calls. GameHost.until
 * waits for the dialog or the callback to appear.
 */
package cn.m4399.operate.main.authenticate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.GameHost;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.provider.OperateCode;
import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.provider.UserModel;
import standin.ApiServer;

/** Real-name authentication, as the user centre's authenticate starts it. */
@RunWith(RobolectricTestRunner.class)
public class AuthLauncherTest {
    /**
     * Each callback is stored as state, a space and the message, so a null message reads as
     * "null".
     */
    private final List<String> heard = new ArrayList<>();
    private ApiServer server;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
        game = GameHost.start(false);
        UserModel player = new UserModel();
        player.parse(ApiServer.signIn("5001", "玩家", 0));
        // Only the registry is set, not a full login. The session created by ApiServer.signIn is
        // what the last test removes.
        ProviderRegistry.getInstance().setUserModel(player);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void thePagesResultReachesTheCaller() throws Exception {
        new AuthLauncher().authenticate(game, (state, message) -> heard.add(state + " " + message));
        GameHost.until(() -> ShadowDialog.getLatestDialog() instanceof PhoneAuthDialog);
        Dialog page = ShadowDialog.getLatestDialog();
        WebView web = page.findViewById(ResUtils2.id("m4399_native_webview"));
        // The signed-in uid, 5001 here, is appended as the uid query parameter.
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/pages/auth.html?uid=5001"));

        PhoneAuthDialog.JsInterface bridge = (PhoneAuthDialog.JsInterface) shadowOf(web).getJavascriptInterface("bindPhoneCallback");
        // Code 1 leaves the page open. Code 2 closes it, reports AUTH_PASSED with the page's
        // message and sets phoneBound to 2 on the stored player.
        bridge.onResult(1, "");
        assertTrue(page.isShowing());
        bridge.onResult(2, "认证成功");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(page.isShowing());
        assertEquals("[" + OperateCode.AUTH_PASSED + " 认证成功]", heard.toString());
        assertEquals(2, ProviderRegistry.getInstance().getUserModel().phoneBound);
    }

    @Test
    public void closingThePageBeforeItsResultIsACancel() throws Exception {
        new AuthLauncher().authenticate(game, (state, message) -> heard.add(state + " " + message));
        GameHost.until(() -> ShadowDialog.getLatestDialog() instanceof PhoneAuthDialog);
        Dialog page = ShadowDialog.getLatestDialog();
        WebView web = page.findViewById(ResUtils2.id("m4399_native_webview"));
        // The page is marked as finished loading before the return button is clicked. That click
        // dismisses it and reports AUTH_CANCEL with a null message.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        page.findViewById(ResUtils2.id("m4399_nav_return")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(page.isShowing());
        assertEquals("[" + OperateCode.AUTH_CANCEL + " null]", heard.toString());
    }

    @Test
    public void aFailedRequestIsAnAuthError() throws Exception {
        // With every session cleared, the request fails, no page is opened and the caller hears
        // AUTH_ERROR with the server's message.
        ApiServer.SESSIONS.clear();
        new AuthLauncher().authenticate(game, (state, message) -> heard.add(state + " " + message));
        GameHost.until(() -> !heard.isEmpty());
        assertEquals("[" + OperateCode.AUTH_ERROR + " 登录已失效，请重新登录]", heard.toString());
    }
}
