/*
 * Robolectric tests that send HTTP requests through the SDK's Request builder to a local ApiServer
 * and check the ApiResult each callback gets. The server is started before each test and stopped
 * after it. await hands a request a callback, then sleeps and idles the main looper until a result
 * arrives, so callbacks posted to the main thread can run. The tests share static state:
 * ApiServer.ENDPOINTS and STATS, the domain system property and the recovery record in the app's
 * cache folder.
 */
package net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import cn.m4399.operate.AbstractRequestHandler;
import cn.m4399.operate.AppContext;
import cn.m4399.operate.Callback;
import cn.m4399.operate.JsonParsable;
import cn.m4399.operate.OperateConfig2;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.SignUtils;
import cn.m4399.operate.Stats;
import cn.m4399.operate.UserRecorder;
import cn.m4399.operate.result.ApiResult;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.function.Consumer;

import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {
    private static final String CHECK = "https://api.example/openapiv2/check.html";
    private ApiServer server;

    /** The server's answer, as the client parses it into a model. */
    public static class Echo implements JsonParsable {
        /**
         * Holds the whole parsed body so a test can read what the server echoed back.
         */
        JSONObject json;

        @Override
        public boolean isSuccess(int status, JSONObject json) {
            return json.optInt("code") == 200;
        }

        @Override
        public void parse(JSONObject json) {
            this.json = json;
        }
    }

    @Before
    public void startSdk() throws Exception {
        server = ApiServer.start();
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // Runs before every test, so each one starts with the SDK set up under game key mmcy, the
        // same value the first test sends as gamekey.
        UserRecorder.init(activity, new OperateConfig2.OperateConfigBuilder(activity).setGameKey("mmcy").build());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static ApiResult await(Consumer<Callback> request) throws InterruptedException {
        // A one-element array, because the callback lambda can only write into an effectively
        // final holder.
        ApiResult[] result = new ApiResult[1];
        request.accept(r -> result[0] = r);
        // At most 1000 rounds of 10 ms, about 10 s; if nothing came, null is returned and the
        // caller's first use of it fails. Robolectric's paused main looper runs posted tasks only
        // when idled.
        for (int i = 0; i < 1000 && result[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result[0];
    }

    @Test
    public void requestReachesTheServerAndIsParsedIntoItsModel() throws Exception {
        // The assertion below expects the token given position 0 to open the user agent and the
        // one without a position to close it, each set apart by a space.
        AppContext.getInstance().agentTokens = Arrays.asList(new AgentToken(0, "front"), new AgentToken("back"));
        ApiResult result = await(cb -> Request.get().url(CHECK).addBodyParam("gamekey", "mmcy")
                .addHeader("token", "t1").enqueueAs(Echo.class, cb));

        assertTrue(result.isSuccess());
        assertEquals(200, result.getCode());
        JSONObject got = ((Echo) result.getData()).json;
        // The echo shows how the request went out: a GET still carries its body parameter, under
        // params.
        assertEquals("GET", got.getString("method"));
        assertEquals("mmcy", got.getJSONObject("params").getString("gamekey"));
        assertEquals("t1", got.getJSONObject("headers").getString("token"));
        String agent = got.getJSONObject("headers").getString("user-agent");
        assertTrue(agent, agent.startsWith("front ") && agent.endsWith(" back"));
    }

    @Test
    public void serverErrorsReachDomainRecoveryAndTheCallback() throws Exception {
        ApiServer.ENDPOINTS.put("/test/broken.html", call -> {
            throw new IllegalStateException(call.path);
        });
        String origin = System.getProperty(HttpConfig.DOMAIN_SETTING);
        assertEquals(origin + "/x", HttpConfig.getClient().resolveUrl("https://m.api.example/x"));
        for (int i = 0; i < 3; i++) {
            // Each failing POST must give code 186, the server-error text and the raw Response as
            // data, not a parsed model.
            ApiResult result = await(cb -> Request.post().url("https://api.example/test/broken.html").enqueue(cb));
            assertFalse(result.isSuccess());
            assertEquals(186, result.getCode());
            assertEquals(ResUtils2.getString("m4399_network_error_server"), result.getMessage());
            assertTrue(result.getData() instanceof Response);
        }
        // The third break moves the SDK's hosts to the group's next domain.
        assertEquals("https://api.example/x", HttpConfig.getClient().resolveUrl("https://m.api.example/x"));
        // The switch is written down for the next start, also on the first run.
        File record = new File(RuntimeEnvironment.getApplication().getCacheDir(), "recovery_record.properties");
        // Only checks that the new host is named somewhere in the record.
        assertTrue(new String(Files.readAllBytes(record.toPath()), "UTF-8").contains("api.example"));
    }

    @Test
    public void refusedConnectionGivesItsCode() throws Exception {
        // With the server stopped before the request, the connection fails and the result must
        // carry code 184 with the no-connection text.
        server.stop();
        ApiResult result = await(cb -> Request.post().url(CHECK).enqueueAs(Echo.class, cb));
        assertFalse(result.isSuccess());
        assertEquals(184, result.getCode());
        assertEquals(ResUtils2.getString("m4399_network_error_no_connection"), result.getMessage());
    }

    @Test
    public void bodyThatIsNotJsonGivesParseError() throws Exception {
        // Baseline: the same model type gets code 200 from CHECK's JSON, so the failure below
        // comes from the HTML body alone.
        assertEquals(200, await(cb -> Request.post().url(CHECK).enqueueAs(AbstractRequestHandler.class, cb)).getCode());

        ApiServer.ENDPOINTS.put("/test/page.html", call -> "<html>" + call.path + "</html>");
        ApiResult result = await(cb -> Request.post().url("https://api.example/test/page.html")
                .enqueueAs(AbstractRequestHandler.class, cb));
        assertFalse(result.isSuccess());
        assertEquals(188, result.getCode());
        assertEquals(ResUtils2.getString("m4399_network_error_parse"), result.getMessage());
    }

    @Test
    public void serverChecksTheSignature() throws Exception {
        // Sets the key the signature check uses; it is cleared at the end of the test.
        System.setProperty(SignUtils.KEY_SETTING, "key-of-this-test");
        Map<String, String> params = SignUtils.sign(CHECK, Collections.singletonMap("gamekey", "mmcy"), "YOUR_SIGN_KEY");
        ApiResult signed = await(cb -> Request.get().url(CHECK).setBodyParams(params).enqueueAs(Echo.class, cb));
        assertTrue(signed.isSuccess());

        // Changing a value after signing, without signing again, must make the server answer 403.
        params.put("gamekey", "other");
        ApiResult tampered = await(cb -> Request.get().url(CHECK).setBodyParams(params).enqueueAs(AbstractRequestHandler.class, cb));
        assertEquals(403, tampered.getCode());
        System.clearProperty(SignUtils.KEY_SETTING);
    }

    @Test
    public void statsReportsReachTheServerWithoutMovingTheDomain() throws Exception {
        // Empties the recorded stats so the checks below see only this test's reports.
        ApiServer.STATS.clear();
        for (int i = 0; i < 3; i++) {
            Stats.report(7, "page" + i);
        }
        for (int i = 0; i < 1000 && ApiServer.STATS.size() < 3; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("7", ApiServer.STATS.get(0).get("event"));
        // Three stats requests leave the domain where it was, unlike three failing API requests in
        // the test above.
        String origin = System.getProperty(HttpConfig.DOMAIN_SETTING);
        assertEquals(origin + "/x", HttpConfig.getClient().resolveUrl("https://m.api.example/x"));
    }
}
