package com.norvabex.sspsdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.norvabex.sspsdk.adrequest.RequestConfig;
import com.norvabex.sspsdk.thread.ThreadManager;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import adserver.AdServer;

/** Starts the stand-in ad server and the SDK as the app would; waits for what runs off the main thread. */
public final class SspTests {
    public static final String APP_ID = "app-1";

    private SspTests() {
    }

    public static AdServer startServerAndSdk() throws Exception {
        // each test has its own files dir: drop the paths FileProvider kept from an earlier one
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        // The server and both URLs come before init, so nothing the SDK sends from init on goes
        // anywhere else.
        AdServer server = new AdServer(RequestConfig.getStatKey());
        RequestConfig.setMixerUrl(server.url("/mixer"));
        RequestConfig.setPingbackUrl(server.url("/pingback"));
        // A null callback: the result of init isn't waited on here.
        QySdk.init(RuntimeEnvironment.getApplication(),
                QySdkConfig.newAdConfig().appId(APP_ID).appName("萌萌超游").debug(false).build(), null);
        return server;
    }

    public static QyAdSlot slot(String codeId) {
        return QyAdSlot.newQyAdSlot().codeId(codeId).build();
    }

    /** Runs the main looper until the condition holds; fails after 30 s. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Each round runs the main looper, checks the condition, then sleeps 20 ms so background
        // threads can advance. That is at most about 1500 rounds in the 30 s.
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /**
     * Waits until the SDK's player thread has run what the test's players posted to it, so no
     * player is built there after the test's application is gone (which ends that thread).
     */
    public static void drainPlayer() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // The latch counts down only when the player looper reaches this post, which it runs after
        // everything posted before it.
        new Handler(ThreadManager.getPlayerLooper()).post(done::countDown);
        // The result of await isn't checked: after 10 s teardown goes on either way.
        done.await(10, TimeUnit.SECONDS);
    }

    /** Writes down each interaction the ad reports. */
    public static class Heard implements IQYNative.AdInteractionListener {
        /**
         * The list is the test's own, so the test can assert the order of the events.
         */
        final List<String> heard;

        public Heard(List<String> heard) {
            this.heard = heard;
        }

        @Override
        public void onAdShow() {
            heard.add("show");
        }

        @Override
        public void onAdClick() {
            heard.add("click");
        }

        @Override
        public void onAdClose() {
            heard.add("close");
        }

        @Override
        public void onVideoComplete() {
            heard.add("complete");
        }

        @Override
        public void onRewardVerify() {
            heard.add("reward");
        }

        @Override
        public void onError(int code, String message) {
            heard.add("error " + code);
        }
    }
}
