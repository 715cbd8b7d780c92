package com.norvabex.sspsdk.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.norvabex.sspsdk.IQYNative;
import com.norvabex.sspsdk.IQyBanner;
import com.norvabex.sspsdk.QySdk;
import com.norvabex.sspsdk.SspTests;
import com.norvabex.sspsdk.adrequest.AdRequest;
import com.norvabex.sspsdk.adrequest.AdRequestCallback;
import com.norvabex.sspsdk.constant.AdSlotType;
import com.norvabex.sspsdk.core.ad.AdOrder;
import com.norvabex.sspsdk.core.ad.AdRuleChecker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import adserver.AdServer;

/** The ads' events reach the stand-in's trackers and stat endpoint. */
@RunWith(RobolectricTestRunner.class)
public class AdEventReporterTest {
    private AdServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = SspTests.startServerAndSdk();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aShownBannersImpressionAndClickArePinged() throws Exception {
        final List<IQyBanner> banners = new ArrayList<>();
        final List<String> heard = new ArrayList<>();
        QySdk.createAdNative(activity).loadBannerAd(SspTests.slot("banner-7"), new IQYNative.BannerAdListener() {
            @Override
            public void onBannerAdLoad(IQyBanner ad) {
                banners.add(ad);
            }

            @Override
            public void onError(int code, String message) {
            }
        });
        SspTests.waitFor("the banner", () -> !banners.isEmpty());
        IQyBanner banner = banners.get(0);
        banner.setAdInteractionListener(new SspTests.Heard(heard));
        banner.show(activity);
        // The wait is for exactly one impression ping, and the count is checked again after the
        // second show.
        SspTests.waitFor("the impression ping", () -> server.countPings("impression", "banner-7-1") == 1);

        ((ViewGroup) banner.getAdView()).getChildAt(0).performClick();
        // Clicking the ad view's first child sends a click ping tagged click_area=GRAPHIC and
        // opens the landing URL with the order id.
        assertTrue(server.awaitPing("click", "banner-7-1"));
        assertTrue(server.pings.stream().anyMatch(p -> p.startsWith("click ") && p.contains("click_area=GRAPHIC")));
        Intent landing = shadowOf(activity).getNextStartedActivity();
        assertEquals(server.url("/landing?o=banner-7-1"), landing.getDataString());

        // shown again: still one impression
        View view = banner.getAdView();
        ((ViewGroup) view.getParent()).removeView(view);
        // The view is removed from its parent first, because Android lets a view have only one
        // parent. The sleep then gives any second impression time to arrive before counting.
        banner.show(activity);
        Thread.sleep(300);
        assertEquals(1, server.countPings("impression", "banner-7-1"));
        // show is heard twice while the impression is pinged once, so the listener and the ping
        // are kept apart.
        assertEquals("[show, click, show]", heard.toString());
    }

    @Test
    public void playProgressPingsEachQuartileOnce() throws Exception {
        AdOrder order = requestOrder("reward-7");
        // 4000 ms pings firstQuartile and 8000 ms pings midpoint. After the second report,
        // firstQuartile is still counted once and thirdQuartile not at all.
        AdEventReporter.getInstance().reportProgress(order, 4000);
        assertTrue(server.awaitPing("firstQuartile", "reward-7-1"));
        AdEventReporter.getInstance().reportProgress(order, 8000);
        assertTrue(server.awaitPing("midpoint", "reward-7-1"));
        Thread.sleep(300);
        assertEquals(1, server.countPings("firstQuartile", "reward-7-1"));
        assertEquals(0, server.countPings("thirdQuartile", "reward-7-1"));
    }

    /** Stats go to the pingback with their device values packed under the shared stat key. */
    @Test
    public void statsReachThePingbackWithPackedValues() throws Exception {
        server.setSlot("nofill-7", "nofill");
        // The request's orders list is thrown away; only the stat this no-fill banner request
        // produces is checked.
        AdRequest.newBuilder().setSlot(SspTests.slot("nofill-7")).setAdType(AdSlotType.BANNER)
                .setCallback(new Callback(new ArrayList<>())).build().send();
        SspTests.waitFor("the stat", () -> server.stats.stream().anyMatch(s -> "no_ad".equals(s.optString("ad"))));
        JSONObject stat = server.stats.stream().filter(s -> "no_ad".equals(s.optString("ad"))).findFirst().get();
        // The no_ad stat is of type MIXER_SUCCESS. Its encp field holds the app id given to init,
        // packed as "a:" followed by the id.
        assertEquals("MIXER_SUCCESS", stat.getString("t"));
        assertTrue(stat.getString("encp").contains("a:" + SspTests.APP_ID));
    }

    /**
     * Sends a reward request for the slot and returns its first order. Errors are ignored, so a
     * failed request only shows as waitFor's timeout.
     */
    private AdOrder requestOrder(String codeId) throws Exception {
        final List<AdOrder> orders = new ArrayList<>();
        AdRequest.newBuilder().setSlot(SspTests.slot(codeId)).setAdType(AdSlotType.REWARD)
                .setCallback(new Callback(orders)).build().send();
        SspTests.waitFor("the order", () -> !orders.isEmpty());
        return orders.get(0);
    }

    /**
     * Adds each successful request's orders to the given list and does nothing on error.
     */
    static class Callback implements AdRequestCallback {
        final List<AdOrder> orders;

        Callback(List<AdOrder> orders) {
            this.orders = orders;
        }

        @Override
        public void onError(int code, @NonNull String msg) {
        }

        @Override
        public void onSuccess(@NonNull AdRuleChecker checker) {
            orders.addAll(checker.getOrders());
        }
    }
}
