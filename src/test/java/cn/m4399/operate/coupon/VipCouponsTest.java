/*
 * Runs the VIP notice flow for a player signed in from the local server. With no notice, the flow
 * falls back to a two-coupon dialog, and each cancel raises the count stored under
 * VipCoupons.couponsKey. After three closes, a fourth fetch shows nothing new but still counts.
 */
package cn.m4399.operate.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.m4399.operate.GameHost;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.VipNoticeManager;
import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.provider.UserModel;
import standin.ApiServer;

/** With no VIP notice for the player, the VIP coupons show, until the player has closed them three times. */
@RunWith(RobolectricTestRunner.class)
public class VipCouponsTest {
    private ApiServer server;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
        game = GameHost.start(false);
        UserModel user = new UserModel();
        user.parse(ApiServer.signIn("3001", "会员", 2));
        ProviderRegistry.getInstance().setUserModel(user);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void vipNoticeFallsBackToTheCouponsUntilClosedThreeTimes() throws Exception {
        // The latest dialog before the loop, possibly null, is the baseline each fetch must
        // replace.
        Dialog last = ShadowDialog.getLatestDialog();
        for (int i = 1; i <= 3; i++) {
            new VipNoticeManager().fetchNotice();
            // A final copy, since the lambda cannot capture last, which is reassigned.
            Dialog before = last;
            GameHost.until(() -> ShadowDialog.getLatestDialog() != before);
            last = ShadowDialog.getLatestDialog();
            PagerAdapter coupons = ((ViewPager) last.findViewById(ResUtils2.id("m4399_ope_vip_coupon_new_viewPager"))).getAdapter();
            assertEquals(2, coupons.getCount());
            // The adapter builds card 0 into a throwaway container, so its name can be read
            // without the pager laying it out.
            View card = (View) coupons.instantiateItem(new FrameLayout(game), 0);
            assertEquals("mmcy专享券", ((TextView) card.findViewById(ResUtils2.id("m4399_ope_id_tv_coupon_name"))).getText().toString());
            // Cancelling counts as a close: after it the stored count equals the loop index, 1
            // then 2 then 3.
            last.cancel();
            assertEquals(String.valueOf(i), Prefs.getString(VipCoupons.couponsKey(), ""));
        }
        // The server offers no more; the flow still ends and is counted.
        new VipNoticeManager().fetchNotice();
        GameHost.until(() -> Prefs.getString(VipCoupons.couponsKey(), "").equals("4"));
        // The fourth fetch leaves the third dialog as the latest.
        assertSame(last, ShadowDialog.getLatestDialog());
    }
}
