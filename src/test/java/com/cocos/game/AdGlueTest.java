package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import com.cocos.lib.CocosActivity;
import com.cocos.lib.JsbBridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The game script's ad calls through the bridge, per network, and what the script hears back. */
@RunWith(RobolectricTestRunner.class)
public class AdGlueTest {
    private final List<String> replies = new ArrayList<>();
    private CocosActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(CocosActivity.class).setup().get();
        JsbBridgeCallback.getInstance().register(activity);
        JsbBridge.script = (key, value) -> replies.add(key + "=" + value);
    }

    private List<String> call(String type, String platform, String args) {
        replies.clear();
        JsbBridge.sendToNative(type, "{\"platform\":\"" + platform + "\"" + args + "}");
        shadowOf(Looper.getMainLooper()).idle();
        return new ArrayList<>(replies);
    }

    /** The ads' layer is the last view the network's init adds to the activity's content. */
    private int adsShown() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildCount();
    }

    private void initAndShow(String platform, String... kinds) {
        assertEquals("[initAd=]", call("initAd", platform, "").toString());
        assertEquals("[initAd=1]", call("initAd", platform, ",\"appId\":\"5001\",\"appKey\":\"k1\"").toString());
        for (int i = 0; i < kinds.length; i++) {
            assertEquals("[" + kinds[i] + "=1]", call(kinds[i], platform, ",\"unitId\":\"887\"").toString());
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
        assertEquals("[initAd=]", call("initAd", "sigmob", ",\"appId\":\"5001\"").toString());
        initAndShow("sigmob", "splashAd", "interstitialAd", "rewardedVideoAd");
        assertEquals("[]", call("bannerAd", "sigmob", ",\"unitId\":\"887\"").toString());
    }
}
