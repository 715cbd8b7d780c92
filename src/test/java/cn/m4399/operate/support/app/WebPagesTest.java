/*
 * Checks the SDK's web pages. HtmlFragment, opened full screen in the operate activity, shows its
 * title, loads the entry URL and finishes the host on return. When it receives the error title, it
 * swaps in an error view whose click reloads the page on the set domain. A WebPageDialog shows its
 * title and URL and is dismissed on return.
 */
package cn.m4399.operate.support.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.dialog.WebPageDialog;
import cn.m4399.operate.GameHost;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.component.OperateActivity;
import net.HttpConfig;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    /**
     * Entry URL on the local host; loaded URLs are compared with it.
     */
    private static final String PAGE = "http://127.0.0.1:9/agreement.html";
    private Activity game;

    @Before
    public void startSdk() {
        game = GameHost.start(false);
    }

    private OperateActivity openedHost() {
        OperateActivity host = Robolectric.buildActivity(OperateActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        // Runs the work the host posted during setup before any view is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }

    private static String text(View root, String id) {
        return ((TextView) root.findViewById(ResUtils2.id(id))).getText().toString();
    }

    @Test
    public void htmlFragmentOpensInTheHostWithItsTitleAndReturnLeaves() {
        HtmlFragment.builder().setTitleText("用户协议").setEntryUrl(PAGE).showFullscreen(game, OperateActivity.class);
        OperateActivity host = openedHost();
        View root = host.getWindow().getDecorView();

        assertEquals("用户协议", text(root, "m4399_nav_title"));
        WebView web = root.findViewById(ResUtils2.id("m4399_native_webview"));
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());

        // The page is reported finished before return is clicked, as a loaded page would be.
        shadowOf(web).getWebViewClient().onPageFinished(web, PAGE);
        root.findViewById(ResUtils2.id("m4399_nav_return")).performClick();
        assertTrue(host.isFinishing());
    }

    @Test
    public void errorPageShowsTheErrorViewWhichRetriesOnTheSetDomain() {
        // The domain setting points the SDK's hosts at this machine: the retry goes there too.
        System.setProperty(HttpConfig.DOMAIN_SETTING, "http://127.0.0.1:9");
        game = GameHost.start(false);
        // The entry is on another host; the retry loads the same path on the set domain, which is
        // PAGE.
        HtmlFragment.builder().setEntryUrl("https://m.sdkapi.example/agreement.html").showFullscreen(game, OperateActivity.class);
        View root = openedHost().getWindow().getDecorView();
        WebView web = root.findViewById(ResUtils2.id("m4399_native_webview"));

        // Receiving this title switches to the error view and loads about:blank in the WebView.
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "找不到网页");
        View error = root.findViewById(ResUtils2.id("m4399_webview_error_view_container"));
        View page = root.findViewById(ResUtils2.id("m4399_webview_parent"));
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.GONE, page.getVisibility());
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());

        error.performClick();
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void webDialogShowsThePageUnderItsTitleAndReturnCloses() {
        // Built with the page URL and a builder that carries only the title.
        WebPageDialog dialog = new WebPageDialog(game, PAGE, new BaseDialog.BaseDialogBuilder().setTitle("实名认证"));
        dialog.show();
        View root = dialog.getWindow().getDecorView();

        assertEquals("实名认证", text(root, "m4399_nav_title"));
        WebView web = root.findViewById(ResUtils2.id("m4399_native_webview"));
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());

        shadowOf(web).getWebViewClient().onPageFinished(web, PAGE);
        root.findViewById(ResUtils2.id("m4399_nav_return")).performClick();
        // Return dismisses the dialog instead of finishing an activity.
        assertFalse(dialog.isShowing());
    }
}
