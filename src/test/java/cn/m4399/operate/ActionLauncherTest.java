/*
 * Robolectric tests that run JSON action configs through ActionLauncher.start against a local
 * ApiServer and check what the user would see: toasts, started intents, confirm dialogs and
 * download tasks. Each test starts a fresh server and game host and clears the cached label, so
 * label loading reaches that test's own server. The server is stopped after each test. Helpers
 * wait until a condition holds before asserting, giving the asynchronous label load and dispatch
 * time to finish.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.app.AbsActivity;
import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ActionLauncherTest {
    private ApiServer server;
    private Activity game;

    @Before
    public void startSdk() throws Exception {
        server = ApiServer.start();
        game = GameHost.start(false);
        // The label is cached for the process; each test has its own server.
        SdkEnterConfigLoader.cachedConfig = null;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Asserts again after GameHost.until returns, so a wait that ends with the condition still
     * false fails the test instead of passing quietly.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        GameHost.until(done);
        assertTrue(done.getAsBoolean());
    }

    /** Starts an action as the user centre's performAction does: the label first, then the dispatch. */
    private JSONObject start(String json) throws Exception {
        // The config is parsed exactly as the user centre would parse it before being handed to
        // the launcher.
        ActionLauncher.ActionConfig config = new ActionLauncher.ActionConfig();
        config.parse(new JSONObject(json));
        ActionLauncher.start(game, config);
        // Returns the launcher's own args object, so a test can watch the launcher rewrite fields
        // such as the download url.
        return config.actionArgs;
    }

    /**
     * Waits with peek, which leaves the intent in place, then takes it with get, so the next call
     * sees the following started activity.
     */
    private Intent nextStarted() throws InterruptedException {
        waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        return shadowOf(game).getNextStartedActivity();
    }

    @Test
    public void actionsShowToastOpenPagesAndFallBack() throws Exception {
        start("{action_type:'toast',action_args:{prompt:'签到成功'}}");
        waitFor(() -> "签到成功".equals(ShadowToast.getTextOfLatestToast()));

        // An inner link should open OperateActivity, with the page url carried in the passthrough
        // bundle.
        start("{action_type:'inner_link',action_args:{title:'活动',url:'http://127.0.0.1:9/act.html',orientation:'vertical'}}");
        Intent page = nextStarted();
        assertEquals(OperateActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://127.0.0.1:9/act.html",
                page.getBundleExtra(AbsActivity.KEY_PASSTHROUGH_ARGS).getString("HtmlFragment.KEY_ENTRY_URL"));

        // An outer link should go to a browser as a plain ACTION_VIEW intent on the url.
        start("{action_type:'outer_link',action_args:{url:'http://127.0.0.1:9/news.html'}}");
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1:9/news.html", browser.getDataString());

        // No app on the device handles the action's intent: its fallback runs.
        start("{action_type:'app',action_args:{action:'com.example.OPEN',package:'com.example.none'},"
                + "fallback_type:'toast',fallback_args:{prompt:'请先安装应用'}}");
        waitFor(() -> "请先安装应用".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void downloadResolvesItsRedirectWithHeadThenAsksAndDownloads() throws Exception {
        // The address is built from the test server's domain property, so the redirect is served
        // by this test's ApiServer.
        String url = System.getProperty(net.HttpConfig.DOMAIN_SETTING) + "/download/app.html?package=com.m4399.gamecenter";
        JSONObject args = start("{action_type:'download',action_args:{url:'" + url + "',title:'游戏盒',"
                + "prompt:'下载游戏盒？',positive_text:'下载',negative_text:'取消'}}");

        // The args url changes from the html page to the apk address once the redirect has been
        // resolved.
        waitFor(() -> args.optString("url").endsWith("/download/com.m4399.gamecenter.apk"));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(ResUtils2.id("m4399_id_tv_positive")).performClick();
        // Idling the main looper lets the work posted by the click run before the download task is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        // The task is keyed by the url the action was given, not by the resolved apk address.
        assertTrue(DownloadHelper.tasks.containsKey(url));
        assertEquals(2, DownloadHelper.tasks.get(url).status);
        assertEquals("正在下载，请稍候", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLabelThatFailsStillLetsTheActionRun() throws Exception {
        // With the label gone from the server, its load fails for every action in this test.
        ApiServer.LABELS.remove("sdk_enter_default");
        start("{action_type:'toast',action_args:{prompt:'签到成功'}}");
        waitFor(() -> "签到成功".equals(ShadowToast.getTextOfLatestToast()));

        // A download names its own address; without the label it asks with that.
        String url = System.getProperty(net.HttpConfig.DOMAIN_SETTING) + "/download/app.html?package=com.m4399.gamecenter";
        start("{action_type:'download',action_args:{url:'" + url + "',title:'游戏盒',"
                + "prompt:'下载游戏盒？',positive_text:'下载',negative_text:'取消'}}");
        // The confirm dialog still appears, built from the action's own arguments.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
    }
}
