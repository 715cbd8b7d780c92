/*
 * Tests the ad bridge by sending the game script's messages through JsbBridge.sendToNative.
 * JsbBridge.script is replaced by a lambda that collects each reply as key=value. call() clears
 * the replies, sends JSON holding the platform plus any extra fields, idles the main looper and
 * returns a copy. Each network is inited and then each ad kind is requested. A value of 1 comes
 * back for a usable id, an empty value for a missing one, and no reply at all for a kind the
 * network lacks. iqy uses the project's ad SDK against a local AdServer, whose replies arrive
 * asynchronously.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import com.cocos.lib.JsbBridge;
import com.norvabex.sspsdk.SspTests;
import com.norvabex.sspsdk.adrequest.RequestConfig;
import com.norvabex.sspsdk.ssp.activity.QyTrueViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import adserver.AdServer;

/** The game script's ad calls through the bridge, per network, and what the script hears back. */
@RunWith(RobolectricTestRunner.class)
public class AdGlueTest {
    private final List<String> replies = new ArrayList<>();
    private AppActivity activity;

    @Before
    public void setUp() {
        // the game starts and opens its script bridge
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Replies the native side addresses to the script land in this list instead of a script
        // engine.
        JsbBridge.script = (key, value) -> replies.add(key + "=" + value);
    }

    private List<String> call(String type, String platform, String args) {
        replies.clear();
        // args must start with a comma or be empty; e.g. ("initAd", "ks", "") sends
        // {"platform":"ks"}.
        JsbBridge.sendToNative(type, "{\"platform\":\"" + platform + "\"" + args + "}");
        shadowOf(Looper.getMainLooper()).idle();
        // A copy, so the next call's clear() does not empty a list a test still holds.
        return new ArrayList<>(replies);
    }

    private String callAndWait(String type, String args) throws Exception {
        call(type, "iqy", args);
        // iqy's answer comes after a network round trip, so idling the looper is not enough; it
        // polls until a reply arrives.
        SspTests.waitFor("the reply to " + type, () -> !replies.isEmpty());
        return replies.toString();
    }

    /** The ads' layer is the last view the network's init adds to the activity's content. */
    private int adsShown() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Counts the children of the last child of the content view, the layer the ads are placed
        // in.
        return ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildCount();
    }

    private void initAndShow(String platform, String... kinds) {
        // Init without appId is answered with an empty value.
        assertEquals("[initAd=]", call("initAd", platform, "").toString());
        // The script sends its init again before the network's start has answered: both are answered.
        JsbBridge.sendToNative("initAd", "{\"platform\":\"" + platform + "\",\"appId\":\"5001\",\"appKey\":\"k1\"}");
        // One idle answers both queued inits, so two replies arrive.
        assertEquals("[initAd=1, initAd=1]", call("initAd", platform, ",\"appId\":\"5001\",\"appKey\":\"k1\"").toString());
        for (int i = 0; i < kinds.length; i++) {
            assertEquals("[" + kinds[i] + "=1]", call(kinds[i], platform, ",\"unitId\":\"887\"").toString());
            // After kind i is shown, the layer holds i + 1 ads, e.g. 4 after the fourth kind.
            assertEquals(i + 1, adsShown());
            assertEquals("[" + kinds[i] + "=]", call(kinds[i], platform, ",\"unitId\":\"\"").toString());
        }
    }

    @Test
    public void csj() {
        initAndShow("csj", "splashAd", "bannerAd", "interstitialAd", "rewardedVideoAd");
    }

    @Test
    public void gdt() {
        initAndShow("gdt", "splashAd", "bannerAd", "interstitialAd", "rewardedVideoAd");
    }

    @Test
    public void ksHasNoBanner() {
        initAndShow("ks", "splashAd", "interstitialAd", "rewardedVideoAd");
        assertEquals("[]", call("bannerAd", "ks", ",\"unitId\":\"887\"").toString());
    }

    @Test
    public void sigmobNeedsAppKeyAndHasNoBanner() {
        // For sigmob, an appId without appKey still fails init.
        assertEquals("[initAd=]", call("initAd", "sigmob", ",\"appId\":\"5001\"").toString());
        initAndShow("sigmob", "splashAd", "interstitialAd", "rewardedVideoAd");
        assertEquals("[]", call("bannerAd", "sigmob", ",\"unitId\":\"887\"").toString());
    }

    /** iqy runs on the project's own ad SDK, against the stand-in ad server; "none" is a slot without ads. */
    @Test
    public void iqy() throws Exception {
        // The SDK is pointed at the local server's mixer and pingback paths before any call. The
        // slot "none" is set to answer nofill.
        AdServer server = new AdServer(RequestConfig.getStatKey());
        RequestConfig.setMixerUrl(server.url("/mixer"));
        RequestConfig.setPingbackUrl(server.url("/pingback"));
        server.setSlot("none", "nofill");
        try {
            assertEquals("[initAd=]", call("initAd", "iqy", "").toString());
            assertEquals("[initAd=1]", call("initAd", "iqy", ",\"appId\":\"5001\"").toString());
            assertEquals("[splashAd=]", call("splashAd", "iqy", ",\"unitId\":\"\"").toString());
            for (String kind : new String[] {"splashAd", "bannerAd", "interstitialAd", "rewardedVideoAd"}) {
                assertEquals("[" + kind + "=1]", callAndWait(kind, ",\"unitId\":\"887\",\"channel\":7"));
                assertEquals("[" + kind + "=]", callAndWait(kind, ",\"unitId\":\"none\""));
            }
            // the splash over the game, the banner in the ads' layer, the interstitial's dialog, the reward's screen
            ViewGroup content = activity.findViewById(android.R.id.content);
            // Three children of the content view: the game, the ads' layer and the splash over
            // them. The layer holds one view, the banner.
            assertEquals(3, content.getChildCount());
            assertEquals(1, ((ViewGroup) content.getChildAt(1)).getChildCount());
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            assertEquals(QyTrueViewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        } finally {
            server.stop();
        }
    }
}
