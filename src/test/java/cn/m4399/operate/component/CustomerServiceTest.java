/*
 * Opens the customer-service page through HtmlFullScreenFragment54 and checks the OperateActivity
 * it starts: the loaded address, the title and the orientation. It also covers the confirm step
 * before leaving, and how the question bar reacts to an error page and to a retry. openedHost
 * turns the started intent into a running activity, since Robolectric does not launch it.
 */
package cn.m4399.operate.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.m4399.operate.GameHost;
import cn.m4399.operate.ResUtils2;

@RunWith(RobolectricTestRunner.class)
public class CustomerServiceTest {
    /**
     * The page address; the tests only check that the web view loads it.
     */
    private static final String SERVICE = "http://127.0.0.1:9/kf.html";
    private Activity game;

    @Before
    public void startSdk() {
        game = GameHost.start(false);
    }

    private OperateActivity openedHost() {
        // Builds the activity from the game's last started intent, then idles the main looper so
        // work posted during setup has run before the test reads views.
        OperateActivity host = Robolectric.buildActivity(OperateActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }

    private static WebView web(View root) {
        return root.findViewById(ResUtils2.id("m4399_native_webview"));
    }

    @Test
    public void serviceOf54OpensInPortraitAndAsksBeforeLeaving() throws Exception {
        // The options carry the nav title and "port", which the test expects as a portrait
        // request.
        new HtmlFullScreenFragment54().openCustomerService(game, SERVICE,
                new JSONObject().put("title", "在线客服").put("orientation", "port"));
        OperateActivity host = openedHost();
        View root = host.getWindow().getDecorView();

        assertEquals(SERVICE, shadowOf(web(root)).getLastLoadedUrl());
        assertEquals("在线客服", ((TextView) root.findViewById(ResUtils2.id("m4399_nav_title"))).getText().toString());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.getRequestedOrientation());

        // Return does not finish at once; it shows a confirm dialog. Only its positive button
        // tells the page to close through its IM script and then finishes the host.
        root.findViewById(ResUtils2.id("m4399_nav_return")).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertFalse(host.isFinishing());
        confirm.findViewById(ResUtils2.id("m4399_id_tv_positive")).performClick();
        assertEquals("javascript:window.IM.SDKServer.closeByWindow()", shadowOf(web(root)).getLastLoadedUrl());
        assertTrue(host.isFinishing());
    }

    @Test
    public void imServiceHidesItsQuestionBarOnAnErrorPageUntilRetried() {
        // The options may be null.
        new HtmlFullScreenFragment54().openCustomerService(game, SERVICE, null);
        View root = openedHost().getWindow().getDecorView();
        TextView send = root.findViewById(ResUtils2.id("m4399_ope_id_tv_send"));
        ((EditText) root.findViewById(ResUtils2.id("m4399_ope_id_edt_question"))).setText("充值未到账");
        assertTrue(send.isEnabled());

        WebView web = web(root);
        // A title reported to the chrome client is taken here as an error page and hides the
        // question bar.
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "找不到网页");
        View questionBar = root.findViewById(ResUtils2.id("m4399_ope_ll_question"));
        assertEquals(View.GONE, questionBar.getVisibility());

        // Clicking the error view retries: the bar shows again and the service address is loaded
        // anew.
        root.findViewById(ResUtils2.id("m4399_webview_error_view_container")).performClick();
        assertEquals(View.VISIBLE, questionBar.getVisibility());
        assertEquals(SERVICE, shadowOf(web).getLastLoadedUrl());
    }
}
