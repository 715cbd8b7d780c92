/*
 * Checks the WebViewClient that AlWebView installs on its inner WebView. tel: links start the
 * dialer, and .apk links start a DownloadManager download the first time and the installer once it
 * is done. A registered JsBridge interceptor claims matching URLs. A page that does not finish
 * within 30 seconds reports a timeout to the LoadCallback. openPage builds a fresh AlWebView on a
 * started game before each test and takes the client from the WebView's shadow, so tests call the
 * client directly.
 */
package cn.m4399.operate.support.component.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import cn.m4399.operate.DownloadHelper;
import cn.m4399.operate.GameHost;
import cn.m4399.operate.JsBridge;
import cn.m4399.operate.LoadCallback;
import cn.m4399.operate.ResUtils2;
import net.HttpConfig;
import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class AlWebViewClientTest {
    private static final String PAGE = "http://127.0.0.1:9/index.html";
    private AlWebView alWebView;
    private WebView web;
    private WebViewClient client;
    private final List<String> errors = new ArrayList<>();
    /**
     * Keeps each onLoadError message in order; only the timeout test reads it.
     */
    private final LoadCallback recorder = new LoadCallback() {
        @Override
        public void onLoadError(String url, String message) {
            errors.add(message);
        }
    };

    @Before
    public void openPage() {
        alWebView = new AlWebView(GameHost.start(false), null);
        web = alWebView.findViewById(ResUtils2.id("m4399_native_webview"));
        client = shadowOf(web).getWebViewClient();
    }

    @Test
    public void telLinkGoesToTheDialer() {
        // true means the client took the link itself and the WebView will not load it.
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:4001234567"));

        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:4001234567", dial.getDataString());
    }

    @Test
    public void apkLinkGoesToTheDownloaderThenTheInstaller() throws Exception {
        ApiServer server = ApiServer.start();
        // The apk URL on the domain named by the HttpConfig.DOMAIN_SETTING property, where the
        // server just started answers.
        String apk = System.getProperty(HttpConfig.DOMAIN_SETTING) + "/download/com.example.game.apk";
        assertTrue(client.shouldOverrideUrlLoading(web, apk));

        // 2 equals DownloadManager.STATUS_RUNNING: the first tap queues a download and opens no
        // installer yet.
        assertEquals(2, DownloadHelper.getTask(apk).getStatus());
        DownloadManager dm = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly one request went to the download manager.
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // The download manager fetches the apk (bytes from the stand-in) to its file and announces it done.
        File file = new File(DownloadHelper.getTask(apk).getFilePath());
        // Robolectric's download manager writes no file, so the test makes the parent directory
        // and copies the bytes there itself.
        file.getParentFile().mkdirs();
        try (InputStream in = new URL(apk).openStream()) {
            Files.copy(in, file.toPath());
        }
        // The server is stopped once the bytes are copied, since nothing after this line calls it.
        server.stop();
        // The downloaded file starts with PK, as a zip archive does.
        assertEquals("PK", new String(Files.readAllBytes(file.toPath()), 0, 2, "ISO-8859-1"));
        // The request is marked successful before the broadcast, so the completion handling reads
        // success.
        shadowOf(shadowOf(dm).getRequest(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // Runs the broadcast receiver, which is called on the main looper.
        ShadowLooper.idleMainLooper();
        assertEquals(DownloadManager.STATUS_SUCCESSFUL, DownloadHelper.getTask(apk).getStatus());

        // The link again: the finished download goes to the installer through the SDK's file provider.
        assertTrue(client.shouldOverrideUrlLoading(web, apk));
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // A content URI from the app's FileProvider, in its download folder, named after the URL's
        // last segment.
        assertEquals("content://com.yourong.game.mmcy.operate.FileProvider/m4399_download/com.example.game.apk",
                install.getDataString());
        // Reading through the content resolver shows the provider maps the URI to the downloaded
        // file.
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(install.getData())) {
            assertEquals('P', in.read());
        }
    }

    @Test
    public void interceptorTakesMatchingUrlsUntilOneIsConsumed() {
        final List<String> handled = new ArrayList<>();
        alWebView.loadUrlWithInterceptors(PAGE, recorder, new JsBridge() {
            @Override
            public boolean matches(String url) {
                return url.startsWith("m4399://");
            }

            @Override
            public boolean handle(WebView view, String url) {
                handled.add(url);
                return url.endsWith("close");
            }

            @Override
            public boolean test(Object o) {
                return matches((String) o);
            }
        });

        // PAGE matches nothing, so the WebView loads it.
        assertFalse(client.shouldOverrideUrlLoading(web, PAGE));
        // handle returns false for refresh, yet the URL is still claimed and the interceptor
        // stays.
        assertTrue(client.shouldOverrideUrlLoading(web, "m4399://refresh"));
        // handle returns true for close: the URL is claimed and the interceptor is removed.
        assertTrue(client.shouldOverrideUrlLoading(web, "m4399://close"));
        // No interceptor is left, so this matching URL is not claimed; handled holds only refresh
        // and close.
        assertFalse(client.shouldOverrideUrlLoading(web, "m4399://again"));
        assertEquals(2, handled.size());
    }

    @Test
    public void pageThatDoesNotFinishIn30SecondsTimesOut() {
        // No interceptors here; only the timeout is under test.
        alWebView.loadUrlWithInterceptors(PAGE, recorder);
        client.onPageStarted(web, PAGE, null);
        // A page that finishes cancels its timer, so 31 seconds pass with no error.
        client.onPageFinished(web, PAGE);
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        assertTrue(errors.isEmpty());

        client.onPageStarted(web, PAGE, null);
        // Unfinished after 29 seconds: no error yet.
        ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS);
        assertTrue(errors.isEmpty());
        // Two more seconds, 31 in all, pass the 30-second mark, and exactly one timeout error is
        // reported.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(1, errors.size());
        assertEquals("网络连接超时，请稍后重试", errors.get(0));
    }
}
