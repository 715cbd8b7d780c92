/*
 * Drives the person-centre pages under Robolectric by signing a player in against a local
 * ApiServer, opening each page and calling the page's JavaScript interface object directly, as the
 * web content would. Results come back through a Callback into the shared results list. Assertions
 * then check that list, the registry's user model and the server's ACCOUNTS and SESSIONS maps.
 * GameHost.until waits for work done off the main thread, while idling the main looper runs posted
 * UI work such as dismissals. The server is started before each test and stopped after it, and
 * setUp signs the player in again each time.
 */
package cn.m4399.operate.extension.person;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.Callback;
import cn.m4399.operate.GameHost;
import cn.m4399.operate.account.Logins;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.index.CouponVerifyDialog;
import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.result.ApiResult;
import standin.ApiServer;

/** The person pages, opened as the user centre opens them. */
@RunWith(RobolectricTestRunner.class)
public class PersonPagesTest {
    /**
     * Holds every ApiResult delivered to the callbacks in call order, so index 0 is the first
     * page's result and index 1 the second's.
     */
    private final List<ApiResult> results = new ArrayList<>();
    private ApiServer server;
    private Activity game;
    private UserModel player;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
        game = GameHost.start(false);
        player = new UserModel();
        // Uid 3001 is the record the id-card test edits in ApiServer.ACCOUNTS; logging in gives
        // every page a current player.
        player.parse(ApiServer.signIn("3001", "玩家", 0));
        Logins.logIn(game, player);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Every page here shows its content in a WebView under the same resource id, looked up from
     * the given root view.
     */
    private static WebView web(View root) {
        return root.findViewById(ResUtils2.id("m4399_native_webview"));
    }

    /**
     * Pages start OperateActivity through the game activity, so the intent is taken from the
     * game's shadow and built into a fully set-up activity. Idling the main looper runs the work
     * posted during setup before the caller inspects the WebView.
     */
    private ActivityController<OperateActivity> openedPage() {
        ActivityController<OperateActivity> host = Robolectric.buildActivity(OperateActivity.class,
                shadowOf(game).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }

    @Test
    public void bindingAnIdCardRefreshesThePlayerAndClosingEarlyCancels() throws Exception {
        String page = "http://127.0.0.1:9/idcard.html";
        NewBindIdCardFragment.start(game, page, "实名认证", results::add);
        ActivityController<OperateActivity> host = openedPage();
        WebView web = web(host.get().getWindow().getDecorView());
        // The URL given to start is loaded into the WebView unchanged.
        assertEquals(page, shadowOf(web).getLastLoadedUrl());

        // The page binds the card on the server, then tells the SDK and closes.
        ApiServer.ACCOUNTS.get("3001").put("idcard_state", 2).put("id_checked_real", true).remove("play_time");
        ((NewBindIdCardFragment) shadowOf(web).getJavascriptInterface("AppBridge"))
                .send("{\"name\":\"sec:idcard/bind\",\"params\":{\"ok\":\"1\"}}");
        // The bind message alone finishes the activity. The test then destroys it and waits for
        // the callback rather than expecting it synchronously.
        assertTrue(host.get().isFinishing());
        host.pause().stop().destroy();
        GameHost.until(() -> !results.isEmpty());
        assertEquals(ApiResult.SUCCESS.getCode(), results.get(0).getCode());
        assertTrue(results.get(0).isSuccess());
        // The server record was set to idcard_state 2 before the message, so reading 2 from the
        // registry shows the player was reloaded after binding.
        assertEquals(2, ProviderRegistry.getInstance().getUserModel().idCardState);
        // The anti-addiction guard is refreshed with the new state: its heartbeat reaches the server.
        GameHost.until(() -> ApiServer.ACCOUNTS.get("3001").has("play_time"));
        // play_time was removed before the bind message, so finding it again shows a heartbeat was
        // sent after that removal.
        assertTrue(ApiServer.ACCOUNTS.get("3001").has("play_time"));

        // A second start uses the same callback. Destroying the page without any bridge message
        // delivers CANCELLED as the list's second entry.
        NewBindIdCardFragment.start(game, page, "实名认证", results::add);
        openedPage().pause().stop().destroy();
        assertEquals(ApiResult.CANCELLED, results.get(1));
    }

    @Test
    public void bindPhoneResultCodesReachTheirCallers() {
        String page = "http://127.0.0.1:9/bind-phone.html";
        // bindPhone: the coupon notice opens phone binding; a bound phone (1 or 2) closes both.
        CouponVerifyDialog notice = new CouponVerifyDialog(game, "验证手机", "领券前请先绑定手机", "去绑定", page, true, results::add);
        notice.show();
        // Confirming the notice opens the binding dialog for the notice's URL.
        // ShadowDialog.getLatestDialog returns it as the newest dialog shown.
        notice.findViewById(ResUtils2.id("m4399_ope_id_btn_coupon_verify_confirm")).performClick();
        Dialog binding = ShadowDialog.getLatestDialog();
        WebView bindingWeb = web(binding.getWindow().getDecorView());
        assertEquals(page, shadowOf(bindingWeb).getLastLoadedUrl());
        ((BindPhoneFullScreenDialog) shadowOf(bindingWeb).getJavascriptInterface("bindPhoneCallback")).onResult(2, "");
        // The closing may be posted, so the looper is idled before checking both dialogs.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(binding.isShowing());
        assertFalse(notice.isShowing());
        // Comparing the whole list's text means a missing or repeated SUCCESS would fail here.
        assertEquals("[" + ApiResult.SUCCESS + "]", results.toString());

        // bindPhoneClick: the dialog keeps the page's code, and closes on onResult.
        final BindPhoneDialog dialog = new BindPhoneDialog(game, "绑定手机", page, false);
        // A one-element array lets the lambda write the code. It records resultCode at the moment
        // of dismissal and stays 0 if the dialog never closes.
        final int[] dismissedWith = {0};
        dialog.setOnDismissListener(d -> dismissedWith[0] = dialog.resultCode);
        dialog.show();
        BindPhoneDialog bridge = (BindPhoneDialog) shadowOf(web(dialog.getWindow().getDecorView()))
                .getJavascriptInterface("bindPhoneCallback");
        // A result call with -1 leaves the dialog showing. The onResult call with 1 then closes
        // it, and the listener reads 1.
        bridge.result(-1, "");
        assertTrue(dialog.isShowing());
        bridge.onResult(1, "");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(1, dismissedWith[0]);
    }

    @Test
    public void cancellingTheAccountLogsOut() throws Exception {
        // The cancel page is a dialog, so its WebView is found in the dialog's own window.
        final CancelAccountHtmlDialog dialog = new CancelAccountHtmlDialog(game, "注销账号", "http://127.0.0.1:9/cancel.html", false);
        dialog.show();
        CancelAccountHtmlDialog bridge = (CancelAccountHtmlDialog) shadowOf(web(dialog.getWindow().getDecorView()))
                .getJavascriptInterface("AppBridge");
        // This is checked before logout, while the player from setUp is still signed in.
        assertEquals("4399", bridge.getLoginType());

        // After idling, logout has cleared the local user model. The server session keyed by
        // player.state goes later, which is why the test waits for it.
        bridge.logout();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ProviderRegistry.getInstance().getUserModel().isValid());
        GameHost.until(() -> !ApiServer.SESSIONS.containsKey(player.state));
        assertFalse(ApiServer.SESSIONS.containsKey(player.state));
        // The login opens again, with its agreement.
        GameHost.until(() -> "AgreementDialog".equals(ShadowDialog.getLatestDialog().getClass().getSimpleName()));
        assertEquals("AgreementDialog", ShadowDialog.getLatestDialog().getClass().getSimpleName());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
