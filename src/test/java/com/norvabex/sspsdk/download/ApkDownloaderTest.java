package com.norvabex.sspsdk.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.norvabex.sspsdk.SspTests;
import com.norvabex.sspsdk.adrequest.AdRequest;
import com.norvabex.sspsdk.adrequest.AdRequestCallback;
import com.norvabex.sspsdk.constant.AdSlotType;
import com.norvabex.sspsdk.core.ad.AdOrder;
import com.norvabex.sspsdk.core.ad.AdRuleChecker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import adserver.AdServer;

/** A download ad's APK from the stand-in to the installer. */
@RunWith(RobolectricTestRunner.class)
public class ApkDownloaderTest {
    private AdServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = SspTests.startServerAndSdk();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aDownloadCompletesToAFileWithItsRowAndEventsThenInstalls() throws Exception {
        AdOrder order = downloadOrder("game-1");
        // apkName comes from the creative JSON and is also the key the DAO row is found by below.
        String apkName = order.getCreativeObject().optString("apkName");
        Events events = new Events();
        new ApkDownloader(app, new ApkDownloadConfig.ApkDownloadConfigBuilder().setDownloadUrl(order.getClickThroughUrl())
                .setApkName(apkName).setExtraJson(order.getAdTunnelData()).build(), events).start();
        // The wait ends on either completion or failure, so a failed download stops waiting at
        // once instead of timing out.
        SspTests.waitFor("the download's end", () -> events.done != null || events.heard.contains("failed"));

        File apk = new File(events.done);
        assertTrue(apk.length() > 0);
        ApkDownloadConfig row = ApkDownloadDao.getInstance(app).findByKey(apkName);
        // The row kept under apkName has status 5 and a stored size equal to the downloaded file's
        // length.
        assertEquals(5, row.getStatus());
        assertEquals(apk.length(), row.getFileSize());
        assertTrue(server.awaitPing("download", "game-1-1"));
        assertTrue(server.awaitPing("downloaded", "game-1-1"));
        final Intent[] install = new Intent[1];
        // getNextStartedActivity hands each started intent out once, so the lambda keeps it in the
        // array for the assertions after the wait.
        SspTests.waitFor("the installer", () -> (install[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The installer reads the APK through the ad SDK's file provider.
        try (java.io.InputStream in = app.getContentResolver().openInputStream(install[0].getData())) {
            // Reading through the content resolver shows the intent's URI resolves to the
            // downloaded file, whose first byte is 'P'.
            assertEquals('P', in.read());
        }
    }

    @Test
    public void aBrokenDownloadReportsItsFailure() throws Exception {
        Events events = new Events();
        new ApkDownloader(app, new ApkDownloadConfig.ApkDownloadConfigBuilder()
                .setDownloadUrl(server.url("/apk/com.norvabex.demo.cut.apk?cut=1")).setApkName("com.norvabex.demo.cut")
                .build(), events).start();
        SspTests.waitFor("the failure", () -> events.heard.contains("failed"));
        assertNull(events.done);
        // A failed download leaves no DAO row under its name.
        assertNull(ApkDownloadDao.getInstance(app).findByKey("com.norvabex.demo.cut"));
        assertFalse(events.heard.contains("complete"));
    }

    /**
     * Sets the slot to the download answer and sends a reward request. onError is ignored, so a
     * failed request only shows up as waitFor's timeout.
     */
    private AdOrder downloadOrder(String codeId) throws Exception {
        server.setSlot(codeId, "download");
        final List<AdOrder> orders = new ArrayList<>();
        AdRequest.newBuilder().setSlot(SspTests.slot(codeId)).setAdType(AdSlotType.REWARD).setCallback(new AdRequestCallback() {
            @Override
            public void onError(int code, @NonNull String msg) {
            }

            @Override
            public void onSuccess(@NonNull AdRuleChecker checker) {
                orders.addAll(checker.getOrders());
            }
        }).build().send();
        SspTests.waitFor("the order", () -> !orders.isEmpty());
        return orders.get(0);
    }

    /**
     * Records each callback by name. The two-argument onProgress is recorded as "paused", and done
     * is set only by onComplete.
     */
    static class Events implements DownloadListener2 {
        final List<String> heard = new ArrayList<>();
        String done;

        @Override
        public void onProgress(String key, long downloaded, float percent, float speed) {
            heard.add("progress");
        }

        @Override
        public void onProgress(String key, float percent) {
            heard.add("paused");
        }

        @Override
        public void onSize(String key, long total, long downloaded) {
            heard.add("size");
        }

        @Override
        public void onFailed(String key) {
            heard.add("failed");
        }

        @Override
        public void onComplete(String key, String path) {
            heard.add("complete");
            done = path;
        }
    }
}
