/*
 * Drives the user-centre dialog the way the coupon banner opens it, with a local ApiServer and a
 * player signed in as 3001. It checks the calls the page's opeNativeApi object offers, along with
 * the password page, full-screen video, personal pages, face verification and coupon and recharge
 * reporting. The static helpers are shared: openCentre opens the centre and marks its page ready.
 * lastJs reads the last javascript: URL loaded into the page, and post submits a form to the local
 * server as a browser would. Most steps idle the main looper before asserting.
 */
package cn.m4399.operate.extension.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.display.UserDialogObserver;
import cn.m4399.operate.GameHost;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.video.record.container.RecordContainer;
import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class UserCenterTest {
    private ApiServer server;
    private Activity game;
    /**
     * The signed-in user of setUp; tests read its state to find its session on the server.
     */
    private UserModel player;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
        game = GameHost.start(false);
        // The registry is reached through getInstance, so any user an earlier test left is cleared
        // before this one is set.
        ProviderRegistry.getInstance().clearUser();
        player = new UserModel();
        player.parse(ApiServer.signIn("3001", "玩家", 0));
        ProviderRegistry.getInstance().setUserModel(player);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static void idle() {
        // Runs every task already due on the main looper, without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static WebView web(Dialog dialog) {
        return dialog.findViewById(ResUtils2.id("m4399_native_webview"));
    }

    static String lastJs(Dialog dialog) {
        // Calls from the SDK into the page go through loadUrl with javascript: URLs, so the last
        // loaded URL is the last script the page was told.
        return shadowOf(web(dialog)).getLastLoadedUrl();
    }

    static UserCenterJsInterface api(Dialog dialog) {
        // The object registered under opeNativeApi is cast so tests call its methods directly.
        return (UserCenterJsInterface) shadowOf(web(dialog)).getJavascriptInterface("opeNativeApi");
    }

    /** The user centre as the coupon banner opens it, with its page loaded. */
    static UserCenterDialog openCentre() {
        UserDialogObserver tracker = ProviderRegistry.getInstance().getPayProvider();
        tracker.onCouponBannerClicked();
        idle();
        UserCenterDialog centre = (UserCenterDialog) ShadowDialog.getLatestDialog();
        assertTrue(centre.isShowing());
        assertTrue(tracker.isWindowed());
        // hidePlaceholder is the page saying it is ready; the first-open call into the page
        // follows it.
        api(centre).hidePlaceholder();
        idle();
        return centre;
    }

    @Test
    public void panelOpensForThePlayerAndPushesItsEventsIntoThePage() {
        UserDialogObserver tracker = ProviderRegistry.getInstance().getPayProvider();
        tracker.onCouponBannerClicked();
        idle();
        UserCenterDialog centre = (UserCenterDialog) ShadowDialog.getLatestDialog();
        assertTrue(centre.isShowing());
        // The page comes from the domain set in the operate.domain system property, with game key
        // mmcy.
        assertEquals(System.getProperty("operate.domain") + "/h5/user-center/index.html?game_key=mmcy",
                shadowOf(web(centre)).getLastLoadedUrl());

        // The page is ready: the first open is told once.
        api(centre).hidePlaceholder();
        idle();
        assertEquals("javascript:window.opeApi.onFirstOpenWindow();", lastJs(centre));
        assertTrue(centre.isOnEntryPage());

        // A connectivity broadcast makes the centre tell the page the network changed.
        game.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertTrue(lastJs(centre).startsWith("javascript:window.opeApi.networkChange('"));

        // Back is passed to the page as onBackPressed.
        centre.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("javascript:window.opeApi.onBackPressed();", lastJs(centre));

        // A touch beside the panel closes it; it opens again as it was, without a second first-open.
        tracker.onOutsideTouch();
        idle();
        assertFalse(centre.isShowing());
        assertFalse(tracker.isWindowed());
        tracker.onCouponBannerClicked();
        idle();
        assertTrue(centre.isShowing());
        // The last script is still the back call from before, so reopening sent no second
        // onFirstOpenWindow.
        assertEquals("javascript:window.opeApi.onBackPressed();", lastJs(centre));

        // Another player refreshes the page; a logout closes the panel.
        UserModel other = new UserModel();
        other.uid = "3002";
        other.state = "st-3002";
        // A new user is told to the page at once, without idling; clearing the user closes the
        // panel once the looper runs.
        ProviderRegistry.getInstance().setUserModel(other);
        assertEquals("javascript:window.opeApi.onUserRefresh();", lastJs(centre));
        ProviderRegistry.getInstance().clearUser();
        idle();
        assertFalse(centre.isShowing());
    }

    @Test
    public void infoCallsAnswerFromTheSdksState() throws Exception {
        UserCenterJsInterface api = api(openCentre());
        JSONObject user = new JSONObject(api.user());
        assertEquals("3001", user.getString("uid"));
        assertEquals("玩家", user.getString("nick"));
        JSONObject gameInfo = new JSONObject(api.game());
        assertEquals("mmcy", gameInfo.getString("key"));
        assertEquals(game.getApplicationInfo().loadLabel(game.getPackageManager()).toString(), gameInfo.getString("gameName"));
        JSONObject sdk = new JSONObject(api.sdk());
        assertFalse(sdk.getBoolean("isPortrait"));
        assertEquals(ProviderRegistry.getInstance().getUid(), sdk.getString("device"));
        assertEquals(android.os.Build.MODEL, new JSONObject(api.device()).getString("model"));
        // lookupUrl swaps the given address's scheme and host for those of operate.domain and
        // keeps the path.
        assertEquals(System.getProperty("operate.domain") + "/openapiv2/x.html",
                api.lookupUrl("https://m.sdkapi.example/openapiv2/x.html"));

        // The sphere is set back on before the test ends, with nothing checked.
        api.setShowSphere(false, "0");
        idle();
        assertFalse(api.getShowSphere());
        api.setShowSphere(true, "0");
        idle();
    }

    @Test
    public void windowCallsOpenSidePagesVideoImageAndClose() throws Exception {
        UserCenterDialog centre = openCentre();
        UserCenterJsInterface api = api(centre);
        // The argument is a JavaScript object literal with unquoted keys and single quotes, which
        // org.json accepts.
        api.openNewWindow("{title:'礼包',url:'http://127.0.0.1:9/gift.html',showNavigationBar:true}");
        idle();
        Dialog vice = ShadowDialog.getLatestDialog();
        assertTrue(vice instanceof app.dialog2.ViceDialog && vice.isShowing());
        assertEquals("http://127.0.0.1:9/gift.html", shadowOf(web(vice)).getLastLoadedUrl());
        assertEquals("礼包", ((android.widget.TextView) vice.findViewById(ResUtils2.id("m4399_nav_title"))).getText().toString());
        // closeNewWindow closes that side dialog.
        api.closeNewWindow();
        idle();
        assertFalse(vice.isShowing());

        // A relative image path is enough to open the full-screen image dialog.
        api.openFullscreenImg("img/a.png");
        idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof app.dialog.FullscreenImageDialog);
        ShadowDialog.getLatestDialog().dismiss();

        // A video from the centre opens as an OperateActivity page with the compatibility video
        // fragment.
        api.openFullscreenVideo("http://127.0.0.1:9/v.mp4");
        idle();
        Intent video = shadowOf(game).getNextStartedActivity();
        assertEquals(CompatibilityFullscreenVideoFragment.class.getName(), video.getStringExtra("AbsActivity.KEY_ENTRY_FRAGMENT"));

        api.hideWindow();
        idle();
        assertFalse(centre.isShowing());
    }

    @Test
    public void actionAndAccountCallsReachTheirTargets() throws Exception {
        UserCenterDialog centre = openCentre();
        UserCenterJsInterface api = api(centre);
        // The test polls for the toast, since it may appear only after posted work runs.
        api.performAction("{action_type:'toast',action_args:{prompt:'签到成功'}}");
        GameHost.until(() -> "签到成功".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertEquals("签到成功", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        api.serviceClick("{serviceUrl:'http://127.0.0.1:9/kf.html'}");
        idle();
        assertEquals(cn.m4399.operate.component.OperateActivity.class.getName(),
                shadowOf(game).getNextStartedActivity().getComponent().getClassName());

        // Screen recording opens its first dialog (help or menu) from the recording container.
        org.robolectric.shadows.ShadowStatFs.registerStats(
                RecordContainer.getInstance().recordController.ensureVideoDir(), 100000, 90000, 90000);
        api.screenRecordAct();
        idle();
        assertTrue(ShadowDialog.getLatestDialog().getClass().getName().startsWith("cn.m4399.operate.video.record."));
        ShadowDialog.getLatestDialog().dismiss();

        // Logout asks first, then ends the session and closes the centre.
        api.logoutClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(ResUtils2.id("m4399_id_tv_positive")).performClick();
        idle();
        // The session leaves the server only some time after the click, so the test polls for its
        // removal.
        GameHost.until(() -> !ApiServer.SESSIONS.containsKey(player.state));
        assertFalse(ApiServer.SESSIONS.containsKey(player.state));
        assertFalse(centre.isShowing());
        assertFalse(ProviderRegistry.getInstance().isUserValid());
    }

    /** Posts a page's form as its browser would: where the server sends it, or null. */
    static String post(String page, String form) throws Exception {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(page).openConnection();
        // Redirects are not followed, so the Location header of the server's answer is returned as
        // is; an answer without one gives null.
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(true);
        try (java.io.OutputStream out = connection.getOutputStream()) {
            // Writing the form and closing the stream sends the request; reading a header then
            // waits for the answer.
            out.write(form.getBytes("UTF-8"));
        }
        return connection.getHeaderField("Location");
    }

    @Test
    public void passwordPageOpensBesideTheCentreAndOnlyARightOldPasswordChangesItAndEndsTheSession() throws Exception {
        // The local server's login for u3001 starts with old3001 as its password.
        ApiServer.PASSWORDS.put("u3001", "old3001");
        UserCenterDialog centre = openCentre();
        // The page address carries the player's state as a query parameter.
        String url = System.getProperty("operate.domain") + "/h5/user-center/password.html?state=" + player.state;
        api(centre).changePasswordClick("修改密码", url, false);
        idle();
        Dialog page = ShadowDialog.getLatestDialog();
        assertTrue(page instanceof app.dialog2.ChangePwdWarnDialog && page.isShowing());
        assertEquals(url, shadowOf(web(page)).getLastLoadedUrl());
        assertEquals("修改密码", ((android.widget.TextView) page.findViewById(ResUtils2.id("m4399_nav_title"))).getText().toString());

        WebView web = web(page);
        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
        // The page is reported finished by hand, as the Robolectric web view does not load it.
        client.onPageFinished(web, url);
        // A wrong old password: the form again, the page open and the session live.
        String next = post(url, "old_password=wrong&new_password=new3001");
        assertTrue(next.endsWith("result=fail"));
        // The fail redirect is handed to the page's client like a navigation and keeps the page
        // open.
        client.shouldOverrideUrlLoading(web, next);
        idle();
        assertTrue(page.isShowing());
        assertTrue(ApiServer.SESSIONS.containsKey(player.state));

        // A right one asks to log in again, which ends the session and closes the centre.
        assertTrue(client.shouldOverrideUrlLoading(web, post(url, "old_password=old3001&new_password=new3001")));
        idle();
        ShadowDialog.getLatestDialog().findViewById(ResUtils2.id("m4399_id_tv_positive")).performClick();
        idle();
        GameHost.until(() -> !ApiServer.SESSIONS.containsKey(player.state));
        assertFalse(ApiServer.SESSIONS.containsKey(player.state));
        assertFalse(centre.isShowing());
        assertFalse(page.isShowing());
        // The login page takes the new password, no longer the old one.
        String login = System.getProperty("operate.domain") + "/openapi/oauth.html?redirect_uri=cb";
        // A null Location means the login form refused the old password; the new one redirects to
        // cb with a code.
        assertEquals(null, post(login, "username=u3001&password=old3001"));
        assertTrue(post(login, "username=u3001&password=new3001").startsWith("cb?code="));
    }

    @Test
    public void pageVideoEntersFullScreenAndLeavesIt() {
        UserCenterDialog centre = openCentre();
        WebView web = web(centre);
        android.view.View video = new android.view.View(game);
        boolean[] hidden = {false};
        // The page's video asks for full screen through the chrome client; the callback records
        // when the SDK asks the page to hide it.
        shadowOf(web).getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
        // The full-screen view is shown in an OperateActivity started from the game, which the
        // test builds from that intent.
        cn.m4399.operate.component.OperateActivity host = org.robolectric.Robolectric.buildActivity(
                cn.m4399.operate.component.OperateActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        idle();
        Dialog full = ShadowDialog.getLatestDialog();
        assertTrue(full.isShowing());
        assertTrue(video.isAttachedToWindow());
        // Back in the full-screen dialog only asks the page to hide its view; closing follows when
        // the chrome client's onHideCustomView runs.
        full.onBackPressed();
        assertTrue(hidden[0]);
        shadowOf(web).getWebChromeClient().onHideCustomView();
        idle();
        assertFalse(full.isShowing());
        assertTrue(host.isFinishing());

        // A video the page names plays in a page of its own, which closes with it.
        api(centre).openFullscreenVideo("http://127.0.0.1:9/v.mp4");
        idle();
        cn.m4399.operate.component.OperateActivity player = org.robolectric.Robolectric.buildActivity(
                cn.m4399.operate.component.OperateActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        idle();
        Dialog videoDialog = ShadowDialog.getLatestDialog();
        assertTrue(videoDialog instanceof app.dialog.FullscreenVideoDialog && videoDialog.isShowing());
        // Dismissing the video dialog finishes its page; after idling, the centre's page is told
        // to pause its thread_video element.
        videoDialog.dismiss();
        assertTrue(player.isFinishing());
        idle();
        assertEquals("{document.getElementById('thread_video').pause();}", shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void personCallsOpenTheirPagesAndAFaceVerificationShowsItsResult() throws Exception {
        UserCenterDialog centre = openCentre();
        UserCenterJsInterface api = api(centre);
        String refresh = "javascript:window.opeApi.personalSettingLayoutRefresh();";
        String page = "http://127.0.0.1:9/idcard.html";

        // ID card: its page opens; closed before binding, the centre's page refreshes.
        api.bindIdCardClick(page, "实名认证");
        idle();
        // The ID card page runs in an OperateActivity; taking it through pause, stop and destroy
        // closes it before any binding.
        org.robolectric.android.controller.ActivityController<cn.m4399.operate.component.OperateActivity> host =
                org.robolectric.Robolectric.buildActivity(cn.m4399.operate.component.OperateActivity.class,
                        shadowOf(game).getNextStartedActivity()).setup();
        idle();
        assertEquals(page, shadowOf((WebView) host.get().findViewById(ResUtils2.id("m4399_native_webview"))).getLastLoadedUrl());
        host.pause().stop().destroy();
        assertEquals(refresh, lastJs(centre));

        // Bind phone: a bound phone (code 1) closes its page and refreshes the centre's.
        centre.loadBlank();
        api.bindPhoneClick("绑定手机", "http://127.0.0.1:9/bind-phone.html", false);
        idle();
        Dialog bind = ShadowDialog.getLatestDialog();
        assertTrue(bind instanceof cn.m4399.operate.extension.person.BindPhoneDialog && bind.isShowing());
        assertEquals("http://127.0.0.1:9/bind-phone.html", shadowOf(web(bind)).getLastLoadedUrl());
        ((cn.m4399.operate.extension.person.BindPhoneDialog) shadowOf(web(bind)).getJavascriptInterface("bindPhoneCallback"))
                .onResult(1, "");
        idle();
        assertFalse(bind.isShowing());
        assertEquals(refresh, lastJs(centre));

        // Account cancellation only opens its page here; the page is dismissed without further
        // checks.
        api.cancelAccountClick("注销账号", "http://127.0.0.1:9/cancel.html", false);
        idle();
        Dialog cancel = ShadowDialog.getLatestDialog();
        assertTrue(cancel instanceof cn.m4399.operate.extension.person.CancelAccountHtmlDialog && cancel.isShowing());
        assertEquals("http://127.0.0.1:9/cancel.html", shadowOf(web(cancel)).getLastLoadedUrl());
        cancel.dismiss();

        // Face verification: the page hears the result, and the player sees its status dialog.
        api.faceVerify("opeApi.onFaceVerified");
        // The test waits for the face status dialog; by then the page has heard the result through
        // the callback name given.
        GameHost.until(() -> ShadowDialog.getLatestDialog() instanceof facedialog.FaceVerifyDialog);
        assertEquals("javascript:window.opeApi.onFaceVerified(" + cn.m4399.operate.provider.OperateCode.SUCCESS + ",'success');",
                lastJs(centre));
        assertTrue(ApiServer.ACCOUNTS.get("3001").optBoolean("face_verified"));
        Dialog face = ShadowDialog.getLatestDialog();
        assertTrue(face.isShowing());
        android.widget.TextView ok = face.findViewById(ResUtils2.id("m4399_id_tv_negative"));
        assertEquals("知道了", ok.getText().toString());
        // Clicking the negative button closes the dialog and refreshes the centre's personal
        // settings.
        ok.performClick();
        idle();
        assertFalse(face.isShowing());
        assertEquals(refresh, lastJs(centre));
    }

    @Test
    public void couponSyncKeepsThePlayersDelaysAndARechargeIsToldToThePage() throws Exception {
        UserCenterDialog centre = openCentre();
        cn.m4399.operate.DelayCouponTracker coupons = ProviderRegistry.getInstance().getHostInfo();
        // The tracker is shared through ProviderRegistry, so the finally block stops its timer and
        // removes the entry even when an assert fails.
        try {
            // Coupons are stored per player: c7 from sync is kept under 3001-c7, the uid joined to
            // the key with a dash.
            assertEquals(30, new JSONObject(api(centre).sync("{\"c7\":30}")).getInt("c7"));
            assertEquals(30, coupons.getCoupons().getInt("3001-c7"));
            // Regaining window focus pushes the coupon state to the page through
            // couponRenderStatus.
            centre.onWindowFocusChanged(true);
            assertTrue(lastJs(centre).startsWith("javascript:window.opeApi.couponRenderStatus('{"));
            assertTrue(lastJs(centre).contains("\"c7\":30"));
        } finally {
            coupons.stopTimer();
            coupons.getCoupons().remove("3001-c7");
        }

        // A payment done while the centre was closed is told as it opens again.
        ProviderRegistry.getInstance().getPayProvider().onOutsideTouch();
        idle();
        // setReady marks a finished payment; reopening tells the page onRecharge and resets the
        // flag.
        cn.m4399.operate.PayManager.getInstance().setReady(true);
        ProviderRegistry.getInstance().getPayProvider().onCouponBannerClicked();
        idle();
        assertEquals("javascript:window.opeApi.onRecharge();", lastJs(centre));
        assertFalse(cn.m4399.operate.PayManager.getInstance().isReady());
    }
}
