/*
 * Drives a payment end to end against the local ApiServer. pay starts RechargeActivity from the
 * game, the page queries the order again each time it resumes, and the callback passed to pay
 * records code and message in heard. Each test signs a player in first, since payment and the
 * order list go by the user held in ProviderRegistry. markPaid flips an order's state on the
 * server, and waits go through GameHost.until because the requests finish off the test's own flow.
 * Stopping the server before paying yields the failure page instead.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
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

import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.RechargeActivity;
import cn.m4399.operate.support.app.AbsActivity;
import standin.ApiServer;

/** The game pays; the recharge pages show the order's state until the game hears the result. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {
    private ApiServer server;
    private Activity game;
    /**
     * Each callback result as the code, a space and the message; it stays empty while the player
     * is still on the success page.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * Kept so revisit can pause and resume the same page that pay opened.
     */
    private ActivityController<RechargeActivity> recharge;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
        game = GameHost.start(false);
        // setUp runs the server, then the game, then a signed-in player; tearDown stops only the
        // server.
        signIn("5001");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Turns the server's sign-in answer into a UserModel and makes it the held player; a later
     * call replaces it, which switchingAccountClearsTheOrders relies on.
     */
    private static void signIn(String uid) throws Exception {
        UserModel user = new UserModel();
        user.parse(ApiServer.signIn(uid, "玩家" + uid, 0));
        ProviderRegistry.getInstance().setUserModel(user);
    }

    /** Pays for the game and opens the recharge page that the payment starts. */
    private AbsActivity pay(String mark) throws Exception {
        PayManager.getInstance().pay(game, new PayInfo(6, "60钻石", mark), (code, message) -> heard.add(code + " " + message));
        // The payment starts its page asynchronously, so this waits until the game has a started
        // activity queued before building it.
        GameHost.until(() -> shadowOf(game).peekNextStartedActivity() != null);
        recharge = opened(game, RechargeActivity.class);
        return recharge.get();
    }

    private static <T extends AbsActivity> ActivityController<T> opened(Activity from, Class<T> page) {
        // Builds the page from the intent the other activity started and takes it through setup,
        // then drains the main looper so work posted during setup has run.
        ActivityController<T> controller = Robolectric.buildActivity(page, shadowOf(from).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static String text(Activity page, String id) {
        return ((TextView) page.findViewById(ResUtils2.id(id))).getText().toString();
    }

    /** The tool that a page added to its navigation bar. */
    private static View tool(Activity page) {
        ViewGroup bar = page.findViewById(ResUtils2.id("m4399_navigation_bar"));
        // Takes the last child of the navigation bar, so the tool is expected to be added after
        // every other view in the bar.
        return bar.getChildAt(bar.getChildCount() - 1);
    }

    @Test
    public void unpaidOrderWaitsUntilPaidThenTheGameHearsSuccess() throws Exception {
        AbsActivity page = pay("m-success");
        // The first query shows a dialog while it runs; once that closes, the page shows the order
        // as still in process because the server has not marked it paid.
        GameHost.until(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("订单处理中", text(page, "m4399_ope_pay_status_subject"));
        assertEquals("到账可能延迟，可稍后在订单记录中刷新", text(page, "m4399_ope_pay_status_tips"));

        // Coming back to the page asks again: still unpaid, then paid.
        revisit();
        assertEquals("订单处理中", text(page, "m4399_ope_pay_status_subject"));
        ApiServer.markPaid("m-success");
        revisit();
        // The tips view leaves the layout when the order turns paid, so its absence marks the
        // success state.
        GameHost.until(() -> page.findViewById(ResUtils2.id("m4399_ope_pay_status_tips")) == null);
        assertEquals("支付成功", text(page, "m4399_ope_pay_status_subject"));
        assertEquals("6元已到账", text(page, "m4399_ope_pay_status_details"));
        // Success on the page alone does not call the game back.
        assertEquals(0, heard.size());

        // Back to the game: the server's pay tips show over it, then the game hears the result.
        Dialog before = ShadowDialog.getLatestDialog();
        // The confirm button finishes the page; the pay tips then show over the game, found as a
        // dialog other than the one that was latest before the click.
        page.findViewById(ResUtils2.id("m4399_ope_pay_view_confirm_text")).performClick();
        assertTrue(page.isFinishing());
        GameHost.until(() -> ShadowDialog.getLatestDialog() != before);
        Dialog tips = ShadowDialog.getLatestDialog();
        // The message carries the 6 given to PayInfo, and the callback's message below carries the
        // same amount.
        assertEquals("本次充值6元已到账", ((TextView) tips.findViewById(ResUtils2.id("m4399_component_tv_message"))).getText().toString());
        tips.findViewById(ResUtils2.id("m4399_id_tv_positive")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The result reaches the callback only after the tips dialog is confirmed and the looper
        // drained; 0 is the code the game hears for this paid order.
        assertEquals("[0 6元已到账]", heard.toString());
    }

    /** The player leaves the page and comes back to it, which asks for the order again. */
    private void revisit() throws Exception {
        // Pausing then resuming stands for leaving and returning; the wait ends once a dialog
        // exists and has closed, meaning the query it was shown for has finished.
        recharge.pause().resume();
        GameHost.until(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void historyReChecksAPendingOrderUntilItIsPaid() throws Exception {
        AbsActivity page = pay("m-history");
        // The tool opens the order history on the same page; the list turns visible only once its
        // records have loaded.
        tool(page).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = page.findViewById(ResUtils2.id("m4399_ope_pay_history_record_list"));
        GameHost.until(() -> list.getVisibility() == View.VISIBLE);
        // While the order is unpaid, the first record ends with the pending label.
        assertTrue(String.valueOf(list.getAdapter().getItem(0)).endsWith("：处理中"));

        ApiServer.markPaid("m-history");
        // A manual refresh asks again, so the first record turns to the paid label and the refresh
        // label switches to its wait text.
        page.findViewById(ResUtils2.id("m4399_ope_pay_history_refresh_iv")).performClick();
        GameHost.until(() -> String.valueOf(list.getAdapter().getItem(0)).endsWith("：已到账"));
        assertEquals("5秒后可刷新", text(page, "m4399_ope_pay_history_refresh_tv"));
    }

    @Test
    public void failedOrderOffersTheFaqWhichOffersTheHistory() throws Exception {
        // With no server the order query fails, so the page opens straight into the failure state
        // with a retry label on its confirm button.
        server.stop();
        AbsActivity page = pay("m-failed");
        assertEquals("支付失败", text(page, "m4399_ope_pay_status_subject"));
        assertEquals("返回重试", text(page, "m4399_ope_pay_view_confirm_text"));

        tool(page).performClick();
        // On the failure page the tool opens a help page in a separate OperateActivity, whose own
        // tool then switches that activity's title to the order history.
        AbsActivity faq = opened(page, OperateActivity.class).get();
        assertEquals("充值帮助", text(faq, "m4399_nav_title"));
        tool(faq).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("订单记录", text(faq, "m4399_nav_title"));
    }

    @Test
    public void paidOrderShowsTheRechargeCouponItCountsToward() throws Exception {
        signIn("5004");
        // RECHARGE_COUPON is static, so finally resets it to keep the coupon out of later tests;
        // its target of 30 minus the 6 paid gives the 24 in the expected title.
        ApiServer.RECHARGE_COUPON = new JSONObject().put("name", "5元券").put("desc", "满30元可用").put("target", 30);
        try {
            AbsActivity page = pay("m-coupon");
            GameHost.until(() -> !ShadowDialog.getLatestDialog().isShowing());
            ApiServer.markPaid("m-coupon");
            revisit();
            GameHost.until(() -> page.findViewById(ResUtils2.id("m4399_ope_pay_success_coupon_ll_parent")) != null);
            assertEquals("再充24元可得5元券", text(page, "m4399_ope_pay_success_coupon_tv_title_continue"));
            // The obtain row stays hidden because the 6 paid is below the target of 30.
            assertEquals(View.GONE, page.findViewById(ResUtils2.id("m4399_ope_pay_success_coupon_rl_obtain")).getVisibility());
        } finally {
            ApiServer.RECHARGE_COUPON = null;
        }
    }

    @Test
    public void switchingAccountClearsTheOrders() throws Exception {
        // Orders belong to the signed-in player: one payment makes one order, and signing in a
        // different uid empties the list.
        signIn("5002");
        pay("m-switch");
        assertEquals(1, PayManager.getInstance().getOrders().size());
        signIn("5003");
        assertEquals(0, PayManager.getInstance().getOrders().size());
    }
}
