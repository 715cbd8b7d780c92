/*
 * Wires CloudGameCouponViewProvider onto a plain WebView and calls its opeNativeApi bridge by
 * reflection, as the cloud page's script would, with a local ApiServer and a signed-in player. One
 * test syncs a coupon delay and follows it through the popup banner into the windowed user centre.
 * The other asks to bind a phone and checks what the verify callback receives. The host info's
 * timer is stopped after each test.
 */
package cn.m4399.operate.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;
import android.widget.PopupWindow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.GameHost;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.provider.UserModel;
import standin.ApiServer;

/** The cloud game's coupon page through its bridge: delayed coupons and their banner, the verify dialog. */
@RunWith(RobolectricTestRunner.class)
public class CloudGameCouponViewProviderTest {
    /**
     * Each call of the provider's verify callback, as "code message".
     */
    private final List<String> verified = new ArrayList<>();
    private ApiServer server;
    private Object bridge;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
        Activity game = GameHost.start(false);
        UserModel user = new UserModel();
        user.parse(ApiServer.signIn("5001", "云玩家", 0));
        ProviderRegistry.getInstance().setUserModel(user);
        WebView page = new WebView(game);
        // The first callback is ignored; the second records into verified.
        CloudGameCouponViewProvider.provide(game, page, "box-token", (code, msg) -> { },
                (code, msg) -> verified.add(code + " " + msg));
        bridge = shadowOf(page).getJavascriptInterface("opeNativeApi");
    }

    @After
    public void tearDown() {
        // Stops the host info's timer so it does not keep counting into the next test.
        ProviderRegistry.getInstance().getHostInfo().stopTimer();
        server.stop();
    }

    /** The page's call into the bridge, as its script makes it. */
    private Object js(String name, String arg) throws Exception {
        // getMethod finds only a public method taking one String; every bridge call used here
        // passes exactly one.
        Method method = bridge.getClass().getMethod(name, String.class);
        method.setAccessible(true);
        return method.invoke(bridge, arg);
    }

    @Test
    public void syncedCouponShowsTheBannerWhenItsDelayEndsAndTheBannerOpensTheUserCentre() throws Exception {
        // sync answers with the delays it holds, here coupon c1 at 2. Once that delay has run out
        // the banner popup appears, and a second, empty sync reads c1 at 0.
        assertEquals("{\"c1\":2}", js("sync", "{\"c1\":2}"));
        GameHost.until(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        PopupWindow banner = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(banner.isShowing());
        // The page reads the delays counted down.
        assertEquals("{\"c1\":0}", js("sync", "{}"));

        assertFalse(ProviderRegistry.getInstance().getPayProvider().isWindowed());
        // Clicking the banner opens the user centre as a window: the pay provider turns windowed
        // and a dialog shows.
        banner.getContentView().performClick();
        assertTrue(ProviderRegistry.getInstance().getPayProvider().isWindowed());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void bindPhoneAsksToVerifyAndTellsTheHost() throws Exception {
        // An empty argument is enough to open the verify dialog. Confirming it reports code 0 with
        // the verify-content text and closes it.
        js("bindPhone", "");
        GameHost.until(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(ResUtils2.id("m4399_ope_id_btn_coupon_verify_confirm")).performClick();
        assertEquals("[0 " + ResUtils2.getString("m4399_ope_could_game_coupon_verify_content") + "]", verified.toString());
        assertFalse(dialog.isShowing());
    }
}
