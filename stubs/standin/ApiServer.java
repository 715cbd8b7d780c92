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
import java.util.Set;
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
        public final String body;

        Call(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            headers = exchange.getRequestHeaders();
            parse(exchange.getRequestURI().getRawQuery());
            body = new String(readAll(exchange.getRequestBody()), "UTF-8");
            parse(body);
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
        // The open-API check (also the domain check): tells the caller what arrived.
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
        // A label by its key.
        ENDPOINTS.put("/openapiv2/label-index.html", call -> {
            JSONObject label = LABELS.get(String.valueOf(call.params.get("key")));
            return label == null ? fail(404, "标签不存在") : ok(label);
        });
        // The login's session check: the player of a live session.
        ENDPOINTS.put("/openapiv2/oauth-session.html", call -> {
            JSONObject account = account(call);
            return account == null ? fail(401, "登录已失效，请重新登录") : ok(account);
        });
        // Logout ends the session.
        ENDPOINTS.put("/openapiv2/oauth-out.html", call -> {
            String uid = SESSIONS.remove(String.valueOf(call.params.get("state")));
            return uid == null ? fail(401, "登录已失效") : ok(new JSONObject().put("uid", uid));
        });
        // The account's status (its real-name check), or 10605 while a VIP notice waits.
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
        // The VIP notice of a VIP player.
        ENDPOINTS.put("/openapiv2/boxVip-notice.html", call -> {
            JSONObject account = account(call);
            JSONObject notice = account == null ? null : account.optJSONObject("vip_notice");
            return notice == null ? fail(10001, "暂无会员通知") : ok(notice);
        });
        // VIP coupons by the player's VIP level, until the player has closed them three times.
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
        ACCOUNTS.put(uid, new JSONObject().put("uid", uid).put("username", "u" + uid).put("nick", nick)
                .put("hello", nick + "，欢迎回来").put("vip_level", vipLevel));
        return newSession(uid);
    }

    /** A new live session of the account: the account, holding the session's state. */
    static JSONObject newSession(String uid) throws Exception {
        String state = "st-" + uid + "-" + System.nanoTime();
        SESSIONS.put(state, uid);
        return ACCOUNTS.get(uid).put("access_token", "at-" + state).put("state", state);
    }

    // The login page, its OAuth callback, the game box's token.
    /** The passwords that the login page takes, by username. */
    public static final Map<String, String> PASSWORDS = new ConcurrentHashMap<>();
    /** The codes that a login hands its callback, each to its account's uid; a code serves once. */
    static final Map<String, String> CODES = new ConcurrentHashMap<>();
    /** The game box's refresh tokens, each to its player's uid. */
    public static final Map<String, String> REFRESH_TOKENS = new ConcurrentHashMap<>();

    static {
        try {
            // The captchas' title.
            LABELS.put("sdk_captcha_captcha", new JSONObject().put("title", "请完成下方验证"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // The login page's form; its post with a right password goes on to the callback
        // (redirect_uri) with a code, a wrong one gets the form again with the error.
        ENDPOINTS.put("/openapi/oauth.html", call -> {
            String password = PASSWORDS.get(String.valueOf(call.params.get("username")));
            boolean posted = "POST".equals(call.method);
            if (posted && password != null && password.equals(call.params.get("password"))) {
                for (JSONObject account : ACCOUNTS.values()) {
                    if (account.optString("username").equals(call.params.get("username"))) {
                        String code = "code-" + System.nanoTime();
                        CODES.put(code, account.getString("uid"));
                        return new Redirect(call.params.get("redirect_uri") + "?code=" + code);
                    }
                }
            }
            return "<html><body><form method='post'>" + (posted ? "<p>用户名或密码错误</p>" : "")
                    + "<input name='username'/><input name='password' type='password'/><button>登录</button></form></body></html>";
        });
        // The game box's refresh token, which the box got for its player, for a new session.
        ENDPOINTS.put("/openapi/oauth-refresh.html", call -> {
            String uid = REFRESH_TOKENS.get(String.valueOf(call.params.get("refresh_token")));
            return uid == null || !uid.equals(call.params.get("uid")) ? fail(401, "授权已失效，请重新登录") : ok(newSession(uid));
        });
        // The carrier's access code, for a new session of the account bound to its number.
        ENDPOINTS.put("/openapi/oauth-onekey.html", call -> {
            String number = carrier.OneKeyAuth.numberOf(call.params.get("access_code"));
            for (JSONObject account : ACCOUNTS.values()) {
                if (number != null && number.equals(account.optString("bindedphone"))) {
                    return ok(newSession(account.getString("uid")));
                }
            }
            return fail(401, "该号码未绑定账号");
        });
        // The callback trades its code for a new session: the player, with its state.
        ENDPOINTS.put("/openapi/oauth-callback.html", call -> {
            String uid = CODES.remove(String.valueOf(call.params.get("code")));
            return uid == null ? fail(401, "授权已失效，请重新登录") : ok(newSession(uid));
        });
    }

    static {
        // An app's download address, which redirects to its apk.
        ENDPOINTS.put("/download/app.html", call -> new Redirect(base(call) + "/download/" + call.params.get("package") + ".apk"));
        // The address of the game's page of the asked type, for the player's session.
        ENDPOINTS.put("/openapiv2/game-geturl.html", call -> call.params.containsKey("type")
                ? ok(new JSONObject().put("url", base(call) + "/pages/" + call.params.get("type") + ".html?game_key="
                        + call.params.get("game_key") + "&state=" + call.params.get("state")))
                : fail(400, "缺少页面类型"));
        // The apk of the package its file is named after, as bytes.
        ENDPOINTS.put("/download/", call -> adserver.AdServer.buildApk(call.path.replaceAll(".*/|\\.apk$", "")));
        // The game's page of a type (game-geturl's address), naming it.
        ENDPOINTS.put("/pages/", call -> "<html><body><h1>" + call.path.replaceAll(".*/|\\.html$", "")
                + "</h1><p>" + call.params.get("game_key") + "</p></body></html>");
        // The SDK's usage events, recorded as they arrive.
        ENDPOINTS.put("/openapiv2/stats-report.html", call -> {
            STATS.add(call.params);
            return ok(new JSONObject().put("event", call.params.get("event")));
        });
    }

    // The pay server. It keeps the orders placed (by number) and answers each unpaid,
    // until a test's own call (markPaid) marks it paid; RECHARGE_COUPON, when a test sets it, is
    // the recharge coupon (name, desc, target in yuan) that a player's paid orders count toward.
    public static final Map<String, JSONObject> ORDERS = new ConcurrentHashMap<>();
    public static volatile JSONObject RECHARGE_COUPON;

    static {
        ENDPOINTS.put("/openapiv2/pay-order.html", call -> {
            String ac = call.params.containsKey("ac") ? call.params.get("ac") : call.headers.getFirst("ac");
            if ("order".equals(ac)) {
                String porder = "P" + (100000 + ORDERS.size());
                ORDERS.put(porder, new JSONObject().put("porder", porder).put("uid", call.params.get("uid"))
                        .put("money", Integer.parseInt(call.params.get("money"))).put("mark", call.params.get("mark"))
                        .put("upstat", 0));
                return ok(order(porder));
            }
            String porder = call.params.containsKey("porder") ? call.params.get("porder") : call.headers.getFirst("porder");
            if (!"display".equals(ac) || !ORDERS.containsKey(porder)) {
                return fail(404, "订单不存在");
            }
            JSONObject order = order(porder);
            return ok(order).put("stat", "success").put("upstat", order.getInt("upstat"));
        });
        ENDPOINTS.put("/openapiv2/pay-tips.html", call -> {
            JSONObject order = ORDERS.get(String.valueOf(call.params.get("porder")));
            return order == null || order.getInt("upstat") != 1 ? fail(404, "暂无充值提醒")
                    : ok(new JSONObject().put("title", "充值提醒").put("content", "本次充值" + order.getInt("money") + "元已到账"));
        });
        ENDPOINTS.put("/openapiv2/pay-faq.html", call -> "<html><body><h3>充值常见问题</h3><p>到账延迟请在订单记录中刷新。</p></body></html>");
    }

    /** Marks the order that the game placed with this mark paid. */
    public static void markPaid(String mark) throws Exception {
        for (JSONObject order : ORDERS.values()) {
            if (mark.equals(order.getString("mark"))) {
                order.put("upstat", 1);
            }
        }
    }

    /** An order as the pay server answers it, with its texts and the player's recharge coupon. */
    private static JSONObject order(String porder) throws Exception {
        JSONObject order = ORDERS.get(porder);
        boolean paid = order.getInt("upstat") == 1;
        JSONObject answer = new JSONObject().put("porder", porder).put("upstat", order.getInt("upstat"))
                .put("detail", order.getInt("money") + (paid ? "元已到账" : "元订单处理中"))
                .put("tips", paid ? "" : "到账可能延迟，可稍后在订单记录中刷新");
        JSONObject coupon = RECHARGE_COUPON;
        if (paid && coupon != null) {
            int recharged = 0;
            for (JSONObject o : ORDERS.values()) {
                recharged += o.getInt("upstat") == 1 && o.optString("uid").equals(order.optString("uid")) ? o.getInt("money") : 0;
            }
            answer.put("coupon", new JSONObject(coupon.toString()).put("recharged", recharged));
        }
        return answer;
    }

    /** The error reports (their params) and the crash files (their text) that reached the stand-in. */
    public static final List<Map<String, String>> ERROR_REPORTS = new CopyOnWriteArrayList<>();
    public static final List<String> CRASHES = new CopyOnWriteArrayList<>();
    /** The uids of the players who have commented on the game. */
    public static final Set<String> COMMENTED = ConcurrentHashMap.newKeySet();

    static {
        // Error reports and crash files are kept; the comment check answers whether
        // the session's player has commented (COMMENTED), with the prompt's text when not.
        ENDPOINTS.put("/playtime/report_error.html", call -> {
            ERROR_REPORTS.add(call.params);
            return ok("");
        });
        ENDPOINTS.put("/crash/upload.html", call -> {
            CRASHES.add(call.body);
            return ok("");
        });
        ENDPOINTS.put("/openapiv2/comment-check.html", call -> {
            String uid = SESSIONS.get(String.valueOf(call.params.get("state")));
            if (uid == null) {
                return fail(401, "登录已失效");
            }
            boolean commented = COMMENTED.contains(uid);
            return new JSONObject().put("code", 200).put("result", commented)
                    .put("message", commented ? "感谢评价" : "喜欢这款游戏吗？去游戏盒给它写个评价吧");
        });
    }

    // The heartbeat adds up each account's play time of the day (seconds, "play_time") and
    // stops a minor at the account's limit (90 min unless set); the adult check answers 200 for an adult.
    static {
        ENDPOINTS.put("/online/heartbeat", call -> {
            JSONObject account = ACCOUNTS.get(String.valueOf(call.headers.getFirst("uid")));
            if (account == null) {
                return fail(401, "登录已失效，请重新登录");
            }
            // The game reports the time of its count, which starts at 1 with each login or start: a
            // report of 1 after a longer one begins a new count, whose time is added to the day's
            // earlier counts. Reports may cross on the way: the longest of a count stands.
            int duration = Integer.parseInt(call.headers.getFirst("duration"));
            String today = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.CHINA).format(new java.util.Date());
            if (!today.equals(account.optString("play_day"))) {
                account.put("play_day", today).put("play_done", 0).put("play_count", 0);
            }
            if (duration == 1 && account.getInt("play_count") > 1) {
                account.put("play_done", account.getInt("play_done") + account.getInt("play_count")).put("play_count", 0);
            }
            account.put("play_count", Math.max(account.getInt("play_count"), duration));
            int played = account.getInt("play_done") + account.getInt("play_count");
            account.put("play_time", played);
            return !account.optBoolean("adult") && played >= account.optInt("play_limit", 5400)
                    ? fail(410, "你今日的游戏时间已用完，请注意休息") : ok(new JSONObject().put("play_time", played));
        });
        ENDPOINTS.put("/openapiv2/oauth-isAdult.html", call -> {
            JSONObject account = account(call);
            return account == null ? fail(401, "登录已失效，请重新登录")
                    : account.optBoolean("adult") ? ok(new JSONObject()) : fail(201, "未成年");
        });
    }

    // The purchase reports of the pad edition (each its params), to the address the
    // game box's check hands over.
    public static final List<Map<String, String>> PURCHASE_REPORTS = new CopyOnWriteArrayList<>();

    static {
        ENDPOINTS.put("/pad/purchase-report.html", call -> {
            PURCHASE_REPORTS.add(call.params);
            return ok(new JSONObject().put("uid", call.params.get("uid")));
        });
    }

    static {
        // The user centre's page; the change-password page of the session's account:
        // its form takes the old and the new password; a right old one (PASSWORDS) stores the new one
        // and goes on to the page with result=success, a wrong one gets the form again with result=fail.
        ENDPOINTS.put("/h5/user-center/index.html", call -> "<html><body><script>"
                + "window.opeApi={onFirstOpenWindow:function(){},onBackPressed:function(){opeNativeApi.hideWindow();}};"
                + "opeNativeApi.hidePlaceholder();</script>" + call.params.get("game_key") + "</body></html>");
        ENDPOINTS.put("/h5/user-center/password.html", call -> {
            JSONObject account = account(call);
            if ("POST".equals(call.method) && account != null) {
                String username = account.optString("username");
                String password = PASSWORDS.get(username);
                boolean right = password != null && password.equals(call.params.get("old_password"));
                if (right) {
                    PASSWORDS.put(username, call.params.get("new_password"));
                }
                return new Redirect(base(call) + call.path + "?state=" + call.params.get("state") + "&result=" + (right ? "success" : "fail"));
            }
            return "<html><body><form method='post'>" + ("fail".equals(call.params.get("result")) ? "<p>原密码错误</p>" : "")
                    + "<input name='old_password' type='password'/><input name='new_password' type='password'/>"
                    + "<button>确定</button></form></body></html>";
        });
        // The guide to verify the account before using coupons, for an account without a phone.
        ENDPOINTS.put("/openapiv2/coupon-verify.html", call -> {
            JSONObject account = account(call);
            if (account == null) {
                return fail(401, "登录已失效，请重新登录");
            }
            return account.optString("phone").isEmpty()
                    ? ok(new JSONObject().put("title", "验证手机").put("content", "绑定手机后才能使用代金券")
                            .put("button", "去绑定").put("url", base(call) + "/h5/user-center/phone.html").put("closable", true))
                    : fail(10001, "无需验证");
        });
    }

    // The report page's customer service; the face-verification status dialogs
    // and checks, and the real-name authentication page, each for the player of the request's session. FACE_TOKENS holds the
    // tokens given out, to their player's uid; a passed check marks the account "face_verified".
    public static final Map<String, String> FACE_TOKENS = new ConcurrentHashMap<>();

    static {
        ENDPOINTS.put("/openapiv2/faceDetect-index.html", call -> {
            JSONObject account = account(call);
            if (account == null) {
                return fail(401, "登录已失效，请重新登录");
            }
            String key = String.valueOf(call.params.get("key"));
            JSONObject dialog = new JSONObject().put("icon", "face_detect_" + key)
                    .put("title", account.optString("nick") + "，" + ("success".equals(key) ? "人脸验证已通过" : "请完成人脸验证"))
                    .put("content", "场景：" + call.params.get("type") + "，<a href='copy:" + account.optString("uid") + "'>复制账号</a>");
            org.json.JSONArray buttons = new org.json.JSONArray();
            if ("success".equals(key)) {
                buttons.put(new JSONObject().put("name", "知道了").put("func", "fv_exit_popup"));
            } else {
                buttons.put(new JSONObject().put("name", "退出游戏").put("func", "kill_process"))
                        .put(new JSONObject().put("name", "去验证").put("func", "face_detect").put("param", "opeApi.onFaceVerified"));
                dialog.put("close_button", new JSONObject().put("func", "exit_popup"))
                        .put("btn_change_account", new JSONObject().put("name", "切换账号").put("func", "switch_account"))
                        .put("link", new JSONObject().put("name", "有疑问？联系客服").put("url", base(call) + "/pages/service.html"));
            }
            return ok(dialog.put("buttons", buttons));
        });
        ENDPOINTS.put("/openapiv2/faceDetect-token.html", call -> {
            JSONObject account = account(call);
            if (account == null) {
                return fail(401, "登录已失效，请重新登录");
            }
            String token = "ft-" + account.optString("uid") + "-" + System.nanoTime();
            FACE_TOKENS.put(token, account.optString("uid"));
            return ok(new JSONObject().put("token", token));
        });
        ENDPOINTS.put("/openapiv2/faceDetect-verify.html", call -> {
            JSONObject account = account(call);
            String token = String.valueOf(call.params.get("token"));
            if (account == null || !account.optString("uid").equals(FACE_TOKENS.remove(token))
                    || !("liveness:" + token).equals(call.params.get("data"))) {
                return fail(403, "人脸验证未通过");
            }
            account.put("face_verified", true);
            return ok(new JSONObject().put("uid", account.optString("uid")));
        });
        // The game's settings by func; "customer" is the customer service of its report page.
        ENDPOINTS.put("/openapiv2/conf.html", call -> "customer".equals(call.params.get("func"))
                ? ok(new JSONObject().put("url", base(call) + "/pages/service.html")
                        .put("config", new JSONObject().put("title", call.params.get("game_key") + "客服")))
                : fail(400, "未知配置"));
        ENDPOINTS.put("/openapiv2/flex-index.html", call -> {
            JSONObject account = account(call);
            return account == null ? fail(401, "登录已失效，请重新登录")
                    : ok(new JSONObject().put("url", base(call) + "/pages/auth.html?uid=" + account.optString("uid")));
        });
    }

    public static final java.nio.file.Path FFMPEG_SO = java.nio.file.Paths.get("target/native/libffmpeg.so");

    // The ffmpeg library for the device's ABI (its type code), the one the build made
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
            // The default of the SDK's entry, the game box's download.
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
