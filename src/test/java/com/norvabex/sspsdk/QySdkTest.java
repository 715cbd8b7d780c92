package com.norvabex.sspsdk;

import static org.junit.Assert.assertEquals;

import com.norvabex.sspsdk.adrequest.RequestConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class QySdkTest {
    /**
     * Only the first test sets this, so tearDown stops a server only when one was started.
     */
    private AdServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /** The host's init succeeds, and the SDK's requests then carry its app id. */
    @Test
    public void initWithAppIdSucceedsAndRequestsCarryIt() throws Exception {
        // The server is built with the same stat key RequestConfig uses, then set as the mixer URL
        // so the SDK's ad requests reach it.
        server = new AdServer(RequestConfig.getStatKey());
        RequestConfig.setMixerUrl(server.url("/mixer"));
        final List<String> calls = new ArrayList<>();
        QySdk.init(RuntimeEnvironment.getApplication(), QySdkConfig.newAdConfig().appId("qy-42").appName("萌萌超游")
                .debug(false).build(), new QySdk.InitCallBack() {
            @Override
            public void success() {
                calls.add("success");
            }

            @Override
            public void fail(int code, String msg) {
                calls.add("fail " + code);
            }
        });
        // The assertion comes straight after init with no waiting, so success must have been
        // delivered before init returned.
        assertEquals("[success]", calls.toString());

        final List<IQyAd> loaded = new ArrayList<>();
        QySdk.createAdNative(RuntimeEnvironment.getApplication()).loadBannerAd(SspTests.slot("banner-1"),
                new IQYNative.BannerAdListener() {
                    @Override
                    public void onBannerAdLoad(IQyBanner ad) {
                        loaded.add(ad);
                    }

                    @Override
                    public void onError(int code, String message) {
                    }
                });
        // waitFor runs the main looper until the banner is delivered, so by then the server has
        // logged its request.
        SspTests.waitFor("banner", () -> !loaded.isEmpty());
        // The first request this server logged is the banner's, and its a parameter holds the app
        // id given to init.
        assertEquals("qy-42", server.requests.get(0).get("a"));
    }

    @Test
    public void initWithoutAppIdFails() {
        final List<String> calls = new ArrayList<>();
        QySdk.InitCallBack callBack = new QySdk.InitCallBack() {
            @Override
            public void success() {
                calls.add("success");
            }

            @Override
            public void fail(int code, String msg) {
                calls.add("fail " + code);
            }
        };
        // The first config never sets an app id and the second sets an empty one. Both fail at
        // once with code 1, with no waiting.
        QySdk.init(RuntimeEnvironment.getApplication(), QySdkConfig.newAdConfig().appName("萌萌超游").build(), callBack);
        QySdk.init(RuntimeEnvironment.getApplication(), QySdkConfig.newAdConfig().appId("").build(), callBack);
        assertEquals("[fail 1, fail 1]", calls.toString());
    }
}
