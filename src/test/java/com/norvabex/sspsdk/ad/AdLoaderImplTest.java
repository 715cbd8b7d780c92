package com.norvabex.sspsdk.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.norvabex.sspsdk.IQYNative;
import com.norvabex.sspsdk.IQyAd;
import com.norvabex.sspsdk.IQyBanner;
import com.norvabex.sspsdk.QyAdSlot;
import com.norvabex.sspsdk.SspTests;
import com.norvabex.sspsdk.ad.roll.RollAdView;
import com.norvabex.sspsdk.adrequest.RequestConfig;
import com.norvabex.sspsdk.card.RewardVideoAdData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import adserver.AdServer;

/** Each ad kind from the host's load call to its listener, with the stand-in's answer. */
@RunWith(RobolectricTestRunner.class)
public class AdLoaderImplTest {
    private AdServer server;
    private Activity activity;
    private IQYNative loader;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh server and a fresh SDK init, because startServerAndSdk re-points
        // the request URLs at the new server.
        server = SspTests.startServerAndSdk();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        loader = new AdLoaderImpl(activity);
    }

    @After
    public void tearDown() throws Exception {
        // The player thread is drained before the server stops, so work posted by loaded players
        // finishes while the test's application still exists.
        SspTests.drainPlayer();
        server.stop();
    }

    /** Hears every kind of load. */
    static class Result implements IQYNative.SplashAdListener, IQYNative.BannerAdListener,
            IQYNative.InterstitialAdListener, IQYNative.QYNativeAdListener, IQYNative.FullScreenAdListener,
            IQYNative.RollAdListener, IQYNative.RewardVideoAdListener {
        /**
         * Whichever of ad or error is set first ends await. A Result is used for one load only,
         * which is why load and each test make a new one.
         */
        Object ad;
        String error;

        @Override
        public void onSplashAdLoad(IQyAd value) {
            ad = value;
        }

        @Override
        public void onBannerAdLoad(IQyBanner value) {
            ad = value;
        }

        @Override
        public void onInterstitialAdLoad(IQyAd value) {
            ad = value;
        }

        @Override
        public void onNativeAdLoad(List<IQyAd> value) {
            ad = value;
        }

        @Override
        public void onFullScreenAdLoad(IQyAd value) {
            ad = value;
        }

        @Override
        public void onRollAdLoad(RollAdView value) {
            ad = value;
        }

        @Override
        public void onRewardVideoAdLoad(IQyAd value) {
            ad = value;
        }

        @Override
        public void onError(int code, String message) {
            error = code + " " + message;
        }
    }

    /**
     * Waits up to 30 s on the main looper; a load that never calls back fails the test through
     * waitFor.
     */
    private Result await(Result result) throws Exception {
        SspTests.waitFor("a load's end", () -> result.ad != null || result.error != null);
        return result;
    }

    /**
     * Takes the most recent request the server logged, which after an await is the one for the
     * load just finished.
     */
    private Map<String, String> lastRequest() {
        return server.requests.get(server.requests.size() - 1);
    }

    @Test
    public void splashLoadsItsImageAd() throws Exception {
        Result r = await(load("splash-1", "splash"));
        assertTrue(r.ad instanceof ImageAd);
        assertEquals("splash-1-1", ((ImageAd) r.ad).order.getOrderItemId());
        assertEquals("1", lastRequest().get("y"));
    }

    @Test
    public void bannerLoadsOneAd() throws Exception {
        Result r = await(load("banner-1", "banner"));
        assertEquals("banner-1-1", ((ImageAd) r.ad).order.getOrderItemId());
        assertEquals("1", lastRequest().get("lm"));
    }

    @Test
    public void interstitialLoadsAndCountsItsRequests() throws Exception {
        QyAdSlot slot = SspTests.slot("inter-1");
        Result first = new Result();
        loader.loadInterstitialAd(slot, first);
        await(first);
        Result second = new Result();
        loader.loadInterstitialAd(slot, second);
        await(second);
        // Both loads use the same slot with separate listeners. After the second, the request has
        // y of 7 and rix of 2, one more than the first.
        assertTrue(second.ad instanceof ImageAd);
        assertEquals("7", lastRequest().get("y"));
        assertEquals("2", lastRequest().get("rix"));
    }

    @Test
    public void nativeLoadsAsManyAdsAsTheSlotAsks() throws Exception {
        Result r = new Result();
        loader.loadNativeAd(QyAdSlot.newQyAdSlot().codeId("feed-1").adCount(3).build(), r);
        await(r);
        // adCount(3) on the slot gives a list of three ads in a single onNativeAdLoad.
        assertEquals(3, ((List<?>) r.ad).size());
    }

    @Test
    public void fullScreenLoadsAVideoAd() throws Exception {
        Result r = await(load("full-1", "full"));
        assertEquals("full-1-1", ((RewardVideoAdData) r.ad).getOrder().getOrderItemId());
        // A full-screen load is delivered as RewardVideoAdData, and its request arrived with a
        // body.
        assertNotNull(lastRequest().get("body"));
    }

    @Test
    public void rollLoadsItsPlayerView() throws Exception {
        Result r = await(load("roll-1", "roll"));
        assertNotNull(((RollAdView) r.ad).getRollView());
    }

    @Test
    public void rewardLoadsAVideoOrADownloadAd() throws Exception {
        Result r = await(load("reward-1", "reward"));
        assertEquals("reward-1-1", ((RewardVideoAdData) r.ad).getOrder().getOrderItemId());
        // setSlot switches the code id to the server's download answer, so the same reward load
        // now yields an order whose isDownloadAd is true.
        server.setSlot("reward-dl", "download");
        r = await(load("reward-dl", "reward"));
        assertTrue(((RewardVideoAdData) r.ad).getOrder().isDownloadAd());
    }

    /** Error 3: the server knows no such slot; 4: it rejected the ad; 5: it has none, and says so to its empty tracker. */
    @Test
    public void answersWithoutAnAdEndInTheirErrors() throws Exception {
        server.setSlot("closed-1", "closed");
        server.setSlot("invalid-1", "invalid");
        server.setSlot("nofill-1", "nofill");
        assertEquals("3 unknown slot closed-1", await(load("closed-1", "banner")).error);
        assertEquals("4 creative rejected", await(load("invalid-1", "splash")).error);
        // No-fill gives code 5 with an empty message, hence nothing after the space.
        assertEquals("5 ", await(load("nofill-1", "reward")).error);
        assertTrue(server.awaitPing("empty", "nofill-1"));
    }

    @Test
    public void aMissingCodeIdFailsAtOnce() {
        Result r = new Result();
        loader.loadRewardVideoAd(SspTests.slot(""), r);
        // The empty code id fails inside the load call itself, so r.error is read without
        // awaiting.
        assertEquals("6 code id or load callback is null", r.error);
    }

    @Test
    public void anUnreachableServerIsAnHttpError() throws Exception {
        // With the server stopped before the load, the request fails and the listener gets code 1.
        server.stop();
        Result r = await(load("banner-1", "banner"));
        assertEquals("1 http error", r.error);
    }

    /** A response's session key (ck) turns the next request into a POST that carries it. */
    @Test
    public void theSessionKeyTravelsInTheNextRequestsBody() throws Exception {
        // Clearing RequestConfig drops any session key kept from an earlier test, so the first
        // request below goes out without a body.
        RequestConfig.clear();
        await(load("banner-1", "banner"));
        assertEquals(null, lastRequest().get("body"));
        await(load("banner-1", "banner"));
        // The second request's body carries the ck value "ck-1" that the first response returned.
        assertTrue(lastRequest().get("body").contains("\"ck\":\"ck-1\""));
    }

    private Result load(String codeId, String kind) {
        Result r = new Result();
        QyAdSlot slot = SspTests.slot(codeId);
        // Any kind not listed, including "reward", goes to loadRewardVideoAd. Interstitial and
        // native loads are called directly by their tests instead.
        switch (kind) {
            case "splash":
                loader.loadSplashAd(slot, r);
                break;
            case "banner":
                loader.loadBannerAd(slot, r);
                break;
            case "full":
                loader.loadFullScreenAd(slot, r);
                break;
            case "roll":
                loader.loadRollAd(slot, r);
                break;
            default:
                loader.loadRewardVideoAd(slot, r);
        }
        return r;
    }
}
