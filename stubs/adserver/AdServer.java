/*
 * Stand-in for the ad server behind the ad SDK (com.norvabex.sspsdk): the mixer that answers ad
 * requests, the creative CDN (an image, a short video, APKs), the landing page, and the tracking
 * and pingback endpoints. A com.sun.net.httpserver server on 127.0.0.1 at an ephemeral port. It
 * builds every answer from the request (the slot type "y", code id "azd", count "lm", orientation
 * "plt") and records the requests, tracking pings and stats it gets.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class AdServer {
    private static final String[] EVENTS = {"impression", "start", "firstQuartile", "midpoint", "thirdQuartile",
            "complete", "click", "close", "trueview", "incentiveTask", "download", "downloaded", "installed"};
    private final HttpServer server;
    private final String statKey;
    private final Map<String, String> slotModes = new ConcurrentHashMap<>();
    private final Map<String, byte[]> apks = new ConcurrentHashMap<>();
    /** Each mixer request's query, with "body" for a POST's body. */
    public final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();
    /** Tracking pings as "event orderItemId query". */
    public final List<String> pings = new CopyOnWriteArrayList<>();
    /** Stat events, with their packed device values ("encp") opened. */
    public final List<JSONObject> stats = new CopyOnWriteArrayList<>();

    /** @param statKey the key the SDK packs stat values with (RequestConfig's stat key) */
    public AdServer(String statKey) throws IOException {
        this.statKey = statKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/mixer", this::mixer);
        server.createContext("/creative/", this::creative);
        server.createContext("/apk/", this::apk);
        server.createContext("/track", this::track);
        server.createContext("/pingback", this::pingback);
        server.createContext("/landing", ex -> send(ex, 200, "text/html; charset=UTF-8",
                "<html><body>落地页</body></html>".getBytes(StandardCharsets.UTF_8)));
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * How the server treats a code id: "closed" (no slot, an errMsg), "invalid" (the ad is
     * rejected: ems), "nofill" (the slot without an order), "download" (a direct-download app ad),
     * "skippable" (a reward video that may be skipped after 3 s); any other id gets its ads.
     */
    public void setSlot(String codeId, String mode) {
        slotModes.put(codeId, mode);
    }

    public void stop() {
        server.stop(0);
    }

    private void mixer(HttpExchange ex) throws IOException {
        try {
            answer(ex);
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    private void answer(HttpExchange ex) throws IOException, org.json.JSONException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        if (q.containsKey("ee")) {
            q.putAll(query(decrypt(q.get("ee"), q.get("rid"), 20)));
        }
        if ("POST".equals(ex.getRequestMethod())) {
            q.put("body", new String(read(ex.getRequestBody()), StandardCharsets.UTF_8));
        }
        requests.add(q);
        String codeId = q.containsKey("azd") ? q.get("azd") : q.get("azt");
        String mode = codeId == null ? "closed" : slotModes.getOrDefault(codeId, "");
        JSONObject answer = new JSONObject().put("requestId", UUID.randomUUID().toString()).put("network", 1)
                .put("ck", "ck-" + requests.size())
                .put("urlConfig", new JSONObject().put("pingback", new JSONArray().put(url("/pingback"))));
        if ("closed".equals(mode)) {
            answer.put("errMsg", "unknown slot " + codeId);
        } else {
            JSONArray orders = new JSONArray();
            int type = Integer.parseInt(q.getOrDefault("y", "0"));
            int count = "nofill".equals(mode) || "invalid".equals(mode) ? 0 : Math.max(1, Integer.parseInt(q.getOrDefault("lm", "1")));
            for (int i = 0; i < count; i++) {
                orders.put(order(type, codeId + "-" + (i + 1), i + 1, mode, q));
            }
            answer.put("slots", new JSONArray().put(new JSONObject().put("slotId", 1).put("adZoneId", codeId)
                    .put("emptyTracking", new JSONArray().put(url("/track?e=empty&o=" + codeId)))
                    .put("orders", orders)));
            if ("invalid".equals(mode)) {
                answer.put("ems", "creative rejected");
            }
        }
        send(ex, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** An order of the slot type: an image for splash, banner and interstitial, a video for the rest. */
    private JSONObject order(int type, String id, int position, String mode, Map<String, String> q)
            throws org.json.JSONException {
        JSONObject tracking = new JSONObject();
        for (String e : EVENTS) {
            tracking.put(e, new JSONArray().put(url("/track?e=" + e + "&o=" + id)));
        }
        JSONObject creative = new JSONObject().put("title", "示例广告 " + id).put("buttonTitle", "了解详情");
        JSONObject order = new JSONObject().put("order", position).put("orderItemId", id).put("creativeId", "c" + id)
                .put("timePosition", String.valueOf(position)).put("duration", 15)
                .put("clickThroughType", "0").put("clickThroughUrl", url("/landing?o=" + id))
                .put("iqiyiTracking", new JSONObject().put("cupidTracking", tracking)).put("creativeObject", creative);
        if (type == 1) {
            creative.put("renderType", "image").put("portraitUrl", url("/creative/image.png")).put("duration", 5);
        } else if (type == 3) {
            order.put("templateType", Integer.parseInt(q.getOrDefault("lm", "1")) > 1 ? "mobile_flow_new" : "banner_pic");
            creative.put("url", url("/creative/image.png"));
        } else if (type == 7) {
            order.put("templateType", "common_pause");
            creative.put("renderType", "image").put("url", url("/creative/image.png"));
        } else {
            order.put("templateType", "roll").put("rewardTiming", 10).put("creativeOrientation", 1);
            creative.put("m400Url", url("/creative/video.mp4")).put("background", url("/creative/image.png"));
        }
        if ("skippable".equals(mode)) {
            order.put("skipTime", 3);
        }
        if ("download".equals(mode)) {
            String pkg = "com.norvabex.demo." + id.replaceAll("[^A-Za-z0-9]", "");
            order.put("orderItemType", 4).put("clickThroughType", "11").put("lastClickPoint", 0).put("clickThroughUrl", url("/apk/" + pkg + ".apk"));
            creative.put("apkName", pkg).put("appName", "示例游戏").put("appIcon", url("/creative/image.png"));
            order.put("needShowAppInfo", 1).put("adExtras", new JSONObject().put("appInfo", new JSONObject()
                    .put("开发者", "示例公司").put("隐私政策", url("/landing?p=privacy"))));
        }
        return order;
    }

    private void creative(HttpExchange ex) throws IOException {
        if (ex.getRequestURI().getPath().endsWith(".mp4")) {
            send(ex, 200, "video/mp4", Files.readAllBytes(new File("stubs/adserver/ad.mp4").toPath()));
            return;
        }
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                image.setRGB(x, y, 0x43A047);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(ex, 200, "image/png", png.toByteArray());
    }

    /**
     * An APK of the package its file is named after, made with aapt (a manifest and nothing else).
     * "?cut=1" sends only half of it under the full length.
     */
    private void apk(HttpExchange ex) throws IOException {
        String name = new File(ex.getRequestURI().getPath()).getName();
        String pkg = name.replaceAll("\\.apk$", "");
        byte[] bytes = apks.computeIfAbsent(pkg, AdServer::buildApk);
        if (bytes.length == 0) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        boolean cut = "1".equals(query(ex.getRequestURI().getRawQuery()).get("cut"));
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        ex.sendResponseHeaders(200, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes, 0, cut ? bytes.length / 2 : bytes.length);
        out.close();
    }

    /** An APK of the package, made with aapt (a manifest and nothing else); empty if aapt fails. */
    public static byte[] buildApk(String pkg) {
        try {
            File dir = Files.createTempDirectory("adserver").toFile();
            File manifest = new File(dir, "AndroidManifest.xml");
            Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                    + pkg + "\"><application/></manifest>").getBytes(StandardCharsets.UTF_8));
            File apk = new File(dir, "app.apk");
            Process p = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                    "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
            return p.waitFor() == 0 ? Files.readAllBytes(apk.toPath()) : new byte[0];
        } catch (Exception e) {
            return new byte[0];
        }
    }

    private void track(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        pings.add(q.get("e") + " " + q.get("o") + " " + ex.getRequestURI().getRawQuery());
        send(ex, 200, "text/plain", new byte[0]);
    }

    private void pingback(HttpExchange ex) throws IOException {
        String body = new String(read(ex.getRequestBody()), StandardCharsets.UTF_8);
        try {
            record(body);
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
        send(ex, 200, "text/plain", new byte[0]);
    }

    private void record(String body) throws org.json.JSONException {
        if (body.startsWith("[")) {
            JSONArray events = new JSONArray(body);
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.getJSONObject(i);
                if (event.has("encp")) {
                    event.put("encp", decrypt(event.getString("encp"), statKey, 32));
                }
                stats.add(event);
            }
        }
    }

    /** Waits up to 10 s for a ping of the event and order item; false if none came. */
    public boolean awaitPing(String event, String orderItemId) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            if (countPings(event, orderItemId) > 0) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    public long countPings(String event, String orderItemId) {
        return pings.stream().filter(p -> p.startsWith(event + " " + orderItemId + " ")).count();
    }

    /** The SDK's cipher: AES under the MD5 of the key cut or padded with '0' to its length. */
    private static String decrypt(String text, String key, int keyLength) {
        try {
            StringBuilder k = new StringBuilder(key == null ? "" : key);
            while (k.length() < keyLength) {
                k.append('0');
            }
            byte[] raw = MessageDigest.getInstance("MD5").digest(k.substring(0, keyLength).getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(raw, "AES"));
            return new String(cipher.doFinal(Base64.getUrlDecoder().decode(text)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    try {
                        map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    } catch (Exception e) {
                        map.put(pair.substring(0, eq), pair.substring(eq + 1));
                    }
                }
            }
        }
        return map;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
