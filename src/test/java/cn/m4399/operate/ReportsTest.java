/*
 * Checks two reporting paths against the local ApiServer, and how the channel id is read at start.
 * ErrorReporter sends an action, a URL and a status code; the server records the form fields, with
 * the status inside a JSON detail string. CrashUploadTask posts the crash files in a folder and
 * deletes those it sent. The channel test writes meta-data into the package info before GameHost
 * starts, and the value is then found stored in Prefs.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import net.HttpConfig;
import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    private ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = ApiServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void errorReportAndCrashFilesReachTheServer() throws Exception {
        GameHost.start(false);
        // ERROR_REPORTS is static and may still hold reports from earlier tests, so it is cleared
        // before the one to check.
        ApiServer.ERROR_REPORTS.clear();
        new ErrorReporter().withAction("login.web.load_url").withUrl("https://m.api.example/a.html")
                .withStatusCode(502).report();
        GameHost.until(() -> !ApiServer.ERROR_REPORTS.isEmpty());
        Map<String, String> report = ApiServer.ERROR_REPORTS.get(0);
        assertEquals("login.web.load_url", report.get("action"));
        // The game key reaches the server although it was never passed to the reporter.
        assertEquals("mmcy", report.get("game_key"));
        assertEquals("502", new JSONObject(report.get("detail")).getString("statusCode"));

        File dir = Files.createTempDirectory("crash").toFile();
        File crash = new File(dir, "1700000000.crash");
        // Only the file with the crash suffix is uploaded and removed; the log file beside it must
        // stay.
        File other = new File(dir, "notes.log");
        Files.write(crash.toPath(), "java.lang.IllegalStateException: boom".getBytes("UTF-8"));
        Files.write(other.toPath(), "kept".getBytes("UTF-8"));
        // The second argument is the upload URL, built from the domain held in the HttpConfig
        // system property.
        new CrashUploadTask().execute(dir.getPath(), System.getProperty(HttpConfig.DOMAIN_SETTING) + "/crash/upload.html");
        GameHost.until(() -> !crash.exists());
        assertFalse(crash.exists());
        assertTrue(other.exists());
        assertTrue(ApiServer.CRASHES.contains("java.lang.IllegalStateException: boom"));
    }

    @Test
    public void channelIdComesFromMetaData() {
        Application app = RuntimeEnvironment.getApplication();
        Bundle meta = new Bundle();
        // Stored as an int here, the id is read back from Prefs as the string "1024".
        meta.putInt("FTNN_CHANNEL_ID", 1024);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
        GameHost.start(false);
        assertEquals("1024", Prefs.getString("CANAL_IDENTIFIER", ""));
    }
}
