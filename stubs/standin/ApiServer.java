package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import cn.m4399.operate.SignUtils;
import net.HttpConfig;

/**
 * Stand-in for the SDK maker's API servers (the {@code *.example} hosts of cn.m4399.operate): a
 * small HTTP server on 127.0.0.1 on a free port. {@link #start} points the SDK's domain setting
 * ({@link HttpConfig#DOMAIN_SETTING}) at it. Each endpoint is one small handler in
 * {@link #ENDPOINTS}, by path, that answers from the request. A request that carries "sign" is
 * first checked with the signing key setting ({@link SignUtils#KEY_SETTING}).
 */
public class ApiServer {

    /** One endpoint. Its answer goes out as JSON when it is a JSONObject, else as text. */
    public interface Endpoint {
        Object answer(Call call) throws Exception;
    }

    /** A request: method, path, params (query and form body) and headers. */
    public static class Call {
        public final String method;
        public final String path;
        public final Map<String, String> params = new HashMap<>();
        public final Headers headers;

        Call(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            headers = exchange.getRequestHeaders();
            parse(exchange.getRequestURI().getRawQuery());
            parse(new String(readAll(exchange.getRequestBody()), "UTF-8"));
        }

        private void parse(String query) throws UnsupportedEncodingException {
            for (String pair : query == null ? new String[0] : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
    }

    public static final Map<String, Endpoint> ENDPOINTS = new ConcurrentHashMap<>();

    static {
        // S2: the open-API check (also the domain check): tells the caller what arrived.
        ENDPOINTS.put("/openapiv2/check.html", call -> {
            JSONObject headers = new JSONObject();
            for (String name : call.headers.keySet()) {
                headers.put(name.toLowerCase(), call.headers.getFirst(name));
            }
            return ok(new JSONObject().put("method", call.method)
                    .put("params", new JSONObject(call.params)).put("headers", headers));
        });
    }

    static {
        // U7: a label's config by its key; "sdk_enter_default" is the game box's download.
        ENDPOINTS.put("/openapiv2/label-index.html", call -> {
            if (!"sdk_enter_default".equals(call.params.get("key"))) {
                return new JSONObject().put("code", 404).put("message", "没有该标签");
            }
            String box = "com.m4399.gamecenter";
            return ok(new JSONObject().put("key", call.params.get("key")).put("config", new JSONObject()
                    .put("url", base(call) + "/download/app.html?package=" + box).put("package", box)
                    .put("title", "下载游戏盒").put("prompt", "游戏盒 " + call.params.get("game_key") + " 专区")
                    .put("positive_text", "下载").put("negative_text", "取消")));
        });
        // O1: an app's download address, which redirects to its apk.
        ENDPOINTS.put("/download/app.html", call -> new Redirect(base(call) + "/download/" + call.params.get("package") + ".apk"));
        // U8: the address of the game's page of the asked type, for the player's session.
        ENDPOINTS.put("/openapiv2/game-geturl.html", call -> call.params.containsKey("type")
                ? ok(new JSONObject().put("url", base(call) + "/pages/" + call.params.get("type") + ".html?game_key="
                        + call.params.get("game_key") + "&state=" + call.params.get("state")))
                : new JSONObject().put("code", 400).put("message", "缺少页面类型"));
        // U4: the player's session is refused when it has no state.
        ENDPOINTS.put("/openapiv2/user-security.html", call -> call.params.getOrDefault("state", "").isEmpty()
                ? new JSONObject().put("code", 606).put("message", "登录已失效，请重新登录") : ok(call.params.get("uid")));
    }

    /** An answer that sends the client on to another address. */
    public static class Redirect {
        final String location;

        public Redirect(String location) {
            this.location = location;
        }
    }

    /** This server's address, as the request reached it. */
    static String base(Call call) {
        return "http://" + call.headers.getFirst("Host");
    }

    private final HttpServer server;

    private ApiServer(HttpServer server) {
        this.server = server;
    }

    /** Starts the server and points the SDK's domain setting at it. */
    public static ApiServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ApiServer::handle);
        server.start();
        System.setProperty(HttpConfig.DOMAIN_SETTING, "http://127.0.0.1:" + server.getAddress().getPort());
        return new ApiServer(server);
    }

    public void stop() {
        server.stop(0);
    }

    /** The usual reply of the SDK's APIs: code 200 and the result. */
    public static JSONObject ok(Object result) throws Exception {
        return new JSONObject().put("code", 200).put("message", "success").put("result", result);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object answer;
        try {
            Call call = new Call(exchange);
            Endpoint endpoint = ENDPOINTS.get(call.path);
            if (endpoint == null) {
                status = 404;
                answer = "no endpoint " + call.path;
            } else if (call.params.containsKey("sign") && !signed(call)) {
                answer = new JSONObject().put("code", 403).put("message", "签名错误");
            } else {
                answer = endpoint.answer(call);
            }
        } catch (Exception e) {
            status = 500;
            answer = String.valueOf(e);
        }
        if (answer instanceof Redirect) {
            exchange.getResponseHeaders().set("Location", ((Redirect) answer).location);
            status = 302;
        }
        boolean json = answer instanceof JSONObject;
        byte[] body = String.valueOf(answer).getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", (json ? "application/json" : "text/html") + "; charset=UTF-8");
        // A HEAD request gets the headers alone.
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(head ? new byte[0] : body);
        }
    }

    /** The sign is the md5 of the path, the other params sorted as name=value&amp; and the key. */
    private static boolean signed(Call call) throws Exception {
        StringBuilder text = new StringBuilder(call.path).append('?');
        for (Map.Entry<String, String> e : new TreeMap<>(call.params).entrySet()) {
            if (!e.getKey().equals("sign")) {
                text.append(e.getKey()).append('=').append(e.getValue()).append('&');
            }
        }
        text.append(System.getProperty(SignUtils.KEY_SETTING, "YOUR_SIGN_KEY"));
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.toString().getBytes("UTF-8"))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString().equals(call.params.get("sign"));
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
