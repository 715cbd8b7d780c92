/*
 * Opens the out-of-app page through HtmlFragment in an OperateActivity and calls the objects its
 * scripts see, as the page would. It checks that a real-name update followed by closing the page
 * reaches the pending callback once, with success. The call helper is public and static so it can
 * invoke any JS object by method name.
 */
package cn.m4399.operate.aga.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.GameHost;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.result.ApiResult;
import cn.m4399.operate.support.app.HtmlFragment;

/** The out-of-app page's JS objects; a real-name update ends in the waiting caller's SUCCESS. */
@RunWith(RobolectricTestRunner.class)
public class ForeignFragmentTest {

    /** Calls a JS object's method as its page would. */
    public static Object call(Object js, String method, Object... args) throws Exception {
        // getMethods lists only public methods, inherited ones included. The first with the name
        // is invoked, so an overloaded name depends on that order, and args must fit its
        // parameters.
        for (Method m : js.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                return m.invoke(js, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    @Test
    public void realNameUpdateThenCloseTellsTheWaitingCaller() throws Exception {
        Activity game = GameHost.start(false);
        List<ApiResult> heard = new ArrayList<>();
        // The callback is registered before the page opens; the page's close reports to it.
        ProviderRegistry.getInstance().setPendingCallback(heard::add);
        HtmlFragment.builder().setFragmentClass(ForeignFragment.class).setEntryUrl("http://127.0.0.1:9/realname.html")
                .showFullscreen(game, OperateActivity.class);
        // showFullscreen only records a started intent on the game. Robolectric does not launch
        // it, so the test builds the OperateActivity from that intent and runs it to resumed.
        ActivityController<OperateActivity> host = Robolectric.buildActivity(OperateActivity.class,
                shadowOf(game).getNextStartedActivity()).setup();
        WebView web = host.get().findViewById(ResUtils2.id("m4399_native_webview"));
        Object android = shadowOf(web).getJavascriptInterface("android");
        Object bridge = shadowOf(web).getJavascriptInterface("AppBridge");

        assertEquals(ProviderRegistry.getInstance().getUid(), call(android, "device"));
        call(bridge, "send", "{\"name\":\"sec:realname/updated\"}");
        call(android, "finishActivity", "");
        assertTrue(host.get().isFinishing());
        // heard is checked only after destroy has run the host's teardown.
        host.destroy();
        assertEquals(1, heard.size());
        assertTrue(heard.get(0).isSuccess());
    }
}
