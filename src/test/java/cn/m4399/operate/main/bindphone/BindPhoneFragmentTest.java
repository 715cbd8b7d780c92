/*
 * Checks that the bind-phone page's outcome reaches the listener set as the SDK config. bind
 * starts the game and records every (code, message) callback into a list. It then opens
 * BindPhoneFragment full screen in the operate activity and may call the page's bindPhoneCallback
 * JavaScript interface. Finally it destroys the host and returns what the listener heard.
 */
package cn.m4399.operate.main.bindphone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.GameHost;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.OperateCode;
import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.support.app.HtmlFragment;

/** The bind-phone page's JS result reaches the game's listener when the page goes. */
@RunWith(RobolectricTestRunner.class)
public class BindPhoneFragmentTest {

    /**
     * jsCall, when given, holds the JS method name, the result code as text and the message; with
     * no arguments the page closes without any result.
     */
    private String bind(String... jsCall) throws Exception {
        Activity game = GameHost.start(false);
        List<String> heard = new ArrayList<>();
        // Registered before the page opens, so the callback fired when the host is destroyed lands
        // in heard.
        ProviderRegistry.getInstance().setSdkConfig((code, message) -> heard.add(code + " " + message));
        HtmlFragment.builder().setFragmentClass(BindPhoneFragment.class).setEntryUrl("http://127.0.0.1:9/bind.html")
                .showFullscreen(game, OperateActivity.class);
        ActivityController<OperateActivity> host = Robolectric.buildActivity(OperateActivity.class,
                shadowOf(game).getNextStartedActivity()).setup();
        WebView web = host.get().findViewById(ResUtils2.id("m4399_native_webview"));
        if (jsCall.length > 0) {
            // Hands the interface object, method name, parsed code and message to
            // ForeignFragmentTest.call; bind("onResult", "2", ...) passes 2 as an int.
            cn.m4399.operate.aga.auth.ForeignFragmentTest.call(shadowOf(web).getJavascriptInterface("bindPhoneCallback"),
                    jsCall[0], Integer.parseInt(jsCall[1]), jsCall[2]);
        }
        // The result is delivered only as the host goes, so destroy must come before heard is
        // read.
        host.destroy();
        return heard.toString();
    }

    @Test
    public void boundPhoneIsSuccessAndLeavingWithoutAResultIsCancelled() throws Exception {
        // Page code 2 arrives as OperateCode.SUCCESS with the page's own message; no call at all
        // arrives as CANCELLED with the SDK's cancel text.
        assertEquals("[" + OperateCode.SUCCESS + " 绑定成功]", bind("onResult", "2", "绑定成功"));
        assertEquals("[" + OperateCode.CANCELLED + " 已取消绑定手机]", bind());
    }
}
