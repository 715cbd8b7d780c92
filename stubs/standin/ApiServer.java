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
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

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

    /** The accounts the stand-in knows, by uid: each the player as a login answers it. */
    public static final Map<String, JSONObject> ACCOUNTS = new ConcurrentHashMap<>();
    /** The live sessions: a login's state, to its account's uid. A logout ends one. */
    public static final Map<String, String> SESSIONS = new ConcurrentHashMap<>();
    /** The labels (texts and switches of the SDK's screens) by key, as label-index gives them. */
    public static final Map<String, JSONObject> LABELS = new ConcurrentHashMap<>();
    /** The stats reports received, each its params. */
    public static final List<Map<String, String>> STATS = new CopyOnWriteArrayList<>();

    static {
        try {
            LABELS.put("sdk_login_window", new JSONObject().put("title", "<b>用户协议与隐私政策</b>")
                    .put("content", "登录即表示同意<a href='https://m.sdkapi.example/agreement.html'>《用户协议》</a>和<a href='https://m.sdkapi.example/privacy.html'>《隐私政策》</a>。")
                    .put("read", "请阅读后选择"));
            LABELS.put("sdk_pay_vip_notice", new JSONObject().put("enabled", true));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // A1, R2: a label by its key.
        ENDPOINTS.put("/openapiv2/label-index.html", call -> {
            JSONObject label = LABELS.get(String.valueOf(call.params.get("key")));
            return label == null ? fail(404, "标签不存在") : ok(label);
        });
        // A6: the login's session check: the player of a live session.
        ENDPOINTS.put("/openapiv2/oauth-session.html", call -> {
            JSONObject account = account(call);
            return account == null ? fail(401, "登录已失效，请重新登录") : ok(account);
        });
        // A5: logout ends the session.
        ENDPOINTS.put("/openapiv2/oauth-out.html", call -> {
            String uid = SESSIONS.remove(String.valueOf(call.params.get("state")));
            return uid == null ? fail(401, "登录已失效") : ok(new JSONObject().put("uid", uid));
        });
        // A6: the account's status (its real-name check), or 10605 while a VIP notice waits.
        ENDPOINTS.put("/openapiv2/user-status.html", call -> {
            JSONObject account = account(call);
            if (account == null) {
                return fail(401, "登录已失效，请重新登录");
            }
            return account.has("vip_notice") ? fail(10605, "会员通知")
                    : ok(new JSONObject().put("idcard_state", account.optInt("idcard_state"))
                    .put("id_checked_real", account.optBoolean("id_checked_real"))
                    .put("idcard_editable", !account.optBoolean("id_checked_real"))
                    .put("validateState", account.optInt("validateState")));
        });
        // R2: the VIP notice of a VIP player.
        ENDPOINTS.put("/openapiv2/boxVip-notice.html", call -> {
            JSONObject account = account(call);
            JSONObject notice = account == null ? null : account.optJSONObject("vip_notice");
            return notice == null ? fail(10001, "暂无会员通知") : ok(notice);
        });
        // R2: VIP coupons by the player's VIP level, until the player has closed them three times.
        ENDPOINTS.put("/openapiv2/gbcoupon-vipNew.html", call -> {
            JSONObject account = account(call);
            int level = account == null ? 0 : account.optInt("vip_level");
            String closed = call.params.get("connects");
            if (level == 0 || (closed != null && !closed.isEmpty() && Integer.parseInt(closed) >= 3)) {
                return fail(10002, "暂无可领的会员券");
            }
            return ok(new JSONObject().put("coupons", new org.json.JSONArray()
                    .put(new JSONObject().put("name", "<b>" + call.params.get("game_key") + "</b>专享券")
                            .put("quota", 5 * level).put("desc", "满" + 30 * level + "元可用")
                            .put("icon_type", 1).put("icon_title", "专享"))
                    .put(new JSONObject().put("name", "VIP" + level + "会员券").put("quota", 2 * level)
                            .put("desc", "无门槛").put("icon_type", 2).put("icon_title", "VIP"))));
        });
    }

    /** The account of the request's live session (its "state"), or null. */
    private static JSONObject account(Call call) {
        String uid = SESSIONS.get(String.valueOf(call.params.get("state")));
        return uid == null ? null : ACCOUNTS.get(uid);
    }

    /** Adds an account and logs it in: the player as a login answers it, with its session's state. */
    public static JSONObject signIn(String uid, String nick, int vipLevel) throws Exception {
        String state = "st-" + uid + "-" + System.nanoTime();
        JSONObject account = new JSONObject().put("uid", uid).put("username", "u" + uid).put("nick", nick)
                .put("hello", nick + "，欢迎回来").put("access_token", "at-" + state).put("state", state)
                .put("vip_level", vipLevel);
        ACCOUNTS.put(uid, account);
        SESSIONS.put(state, uid);
        return account;
    }

    static {
        // O1: an app's download address, which redirects to its apk.
        ENDPOINTS.put("/download/app.html", call -> new Redirect(base(call) + "/download/" + call.params.get("package") + ".apk"));
        // U8: the address of the game's page of the asked type, for the player's session.
        ENDPOINTS.put("/openapiv2/game-geturl.html", call -> call.params.containsKey("type")
                ? ok(new JSONObject().put("url", base(call) + "/pages/" + call.params.get("type") + ".html?game_key="
                        + call.params.get("game_key") + "&state=" + call.params.get("state")))
                : fail(400, "缺少页面类型"));
        // O1: the apk of the package its file is named after, as bytes.
        ENDPOINTS.put("/download/", call -> adserver.AdServer.buildApk(call.path.replaceAll(".*/|\\.apk$", "")));
        // U8: the game's page of a type (game-geturl's address), naming it.
        ENDPOINTS.put("/pages/", call -> "<html><body><h1>" + call.path.replaceAll(".*/|\\.html$", "")
                + "</h1><p>" + call.params.get("game_key") + "</p></body></html>");
        // O3: the SDK's usage events, recorded as they arrive.
        ENDPOINTS.put("/openapiv2/stats-report.html", call -> {
            STATS.add(call.params);
            return ok(new JSONObject().put("event", call.params.get("event")));
        });
    }


    public static final java.nio.file.Path FFMPEG_SO = java.nio.file.Paths.get("target/native/libffmpeg.so");

    // [VIDEO] V2: the ffmpeg library for the device's ABI (its type code), the one the build made
    // (target/native/libffmpeg.so, a JNI stand-in that hands each command to Debian's ffmpeg), and its md5.
    static {
        ENDPOINTS.put("/openapiv2/abiLoad-get.html", call -> {
            String type = String.valueOf(call.params.get("type"));
            if (!type.matches("[1-4]")) {
                return fail(400, "不支持的架构");
            }
            byte[] so = java.nio.file.Files.readAllBytes(FFMPEG_SO);
            StringBuilder md5 = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(so)) {
                md5.append(String.format("%02x", b));
            }
            return ok(new JSONObject().put("url", base(call) + "/so/libffmpeg-" + type + ".so").put("md5", md5.toString()));
        });
        ENDPOINTS.put("/so/", call -> java.nio.file.Files.readAllBytes(FFMPEG_SO));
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
        String origin = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty(HttpConfig.DOMAIN_SETTING, origin);
        try {
            // U7: the default of the SDK's entry, the game box's download.
            LABELS.put("sdk_enter_default", new JSONObject().put("package", "com.m4399.gamecenter")
                    .put("url", origin + "/download/app.html?package=com.m4399.gamecenter").put("title", "下载游戏盒")
                    .put("prompt", "在游戏盒里领礼包、看攻略").put("positive_text", "下载").put("negative_text", "取消"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return new ApiServer(server);
    }

    public void stop() {
        server.stop(0);
    }

    /** The usual reply of the SDK's APIs: code 200 and the result. */
    public static JSONObject ok(Object result) throws Exception {
        return new JSONObject().put("code", 200).put("message", "success").put("result", result);
    }

    /** A reply with an error code. */
    public static JSONObject fail(int code, String message) throws Exception {
        return new JSONObject().put("code", code).put("message", message);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object answer;
        try {
            Call call = new Call(exchange);
            Endpoint endpoint = ENDPOINTS.get(call.path);
            if (endpoint == null) {
                // A folder's endpoint answers each file under it.
                endpoint = ENDPOINTS.get(call.path.substring(0, call.path.lastIndexOf('/') + 1));
            }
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
        boolean bytes = answer instanceof byte[];
        byte[] body = bytes ? (byte[]) answer : String.valueOf(answer).getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", bytes ? "application/vnd.android.package-archive"
                : (json ? "application/json" : "text/html") + "; charset=UTF-8");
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
