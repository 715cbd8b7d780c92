package com.norvabex.sspsdk.util;

import android.text.TextUtils;
import android.util.Base64;
import android.view.View;

import com.norvabex.sspsdk.constant.ClickArea;
import com.norvabex.sspsdk.constant.ExtraKey;
import com.norvabex.sspsdk.core.event.ClickEvent;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** String, JSON, crypto and view helpers of the SDK. */
public final class DataUtils {
    /**
     * Made once when the class loads: 32 hex characters with the dashes removed.
     */
    private static final String SESSION_ID = UUID.randomUUID().toString().replace("-", "");

    private DataUtils() {
    }

    /** key=value pairs joined by "&", values URL-encoded when asked; null values are left out. */
    public static String buildQuery(Map<String, Object> map, boolean encodeValues) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            // A null value leaves out the whole pair, not just its value. Keys are never encoded.
            if (e.getValue() == null) {
                continue;
            }
            String value = String.valueOf(e.getValue());
            // The separator goes before every pair but the first. With encoding, {a=1, b=null,
            // c="x y"} gives a=1&c=x+y.
            sb.append(sb.length() > 0 ? "&" : "").append(e.getKey()).append('=')
                    .append(encodeValues ? encode(value) : value);
        }
        return sb.toString();
    }

    /**
     * AES of the text under a key made from the first {@code keyLength} characters of the given
     * key (padded with '0'), hashed to 128 bits; URL-safe Base64. "" when it fails.
     */
    public static String encrypt(String content, String key, int keyLength) {
        try {
            // A null key counts as empty and is padded, and a longer key is cut: "abc" with
            // keyLength 5 becomes "abc00".
            StringBuilder k = new StringBuilder(key == null ? "" : key);
            while (k.length() < keyLength) {
                k.append('0');
            }
            // The 16-byte MD5 digest makes a 128-bit AES key whatever keyLength is.
            byte[] raw = MessageDigest.getInstance("MD5")
                    .digest(k.substring(0, keyLength).getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(raw, "AES"));
            byte[] out = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8));
            // Uses '-' and '_' in place of '+' and '/', with no line breaks.
            return Base64.encodeToString(out, Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (Exception e) {
            Logger2.error("ssp_sdk", "encrypt", e);
            // Callers get "" instead of an exception and have to treat it as a failure.
            return "";
        }
    }

    /** A request id for one request of the slot. */
    public static String toSlotKey(String slotKey) {
        // The nano time makes each call differ, even for the same slot.
        return hash(slotKey + System.nanoTime());
    }

    /** One id for the life of the process. */
    public static String getSessionId() {
        return SESSION_ID;
    }

    public static String encodeImei(String imei) {
        // An empty or null IMEI stays empty instead of hashing to a fixed value.
        return TextUtils.isEmpty(imei) ? "" : hash(imei);
    }

    public static String encode(String value) {
        try {
            // null becomes "", and spaces become '+'.
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    public static String escape(String value) {
        return encode(value);
    }

    /** Lower-case MD5 hex. */
    public static String hash(String value) {
        try {
            // String.valueOf turns null into the text "null", which is hashed like any other
            // string.
            byte[] d = MessageDigest.getInstance("MD5").digest(String.valueOf(value).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                // Two hex digits per byte, 32 characters in all.
                sb.append(String.format(Locale.US, "%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static long nowMillis() {
        return System.currentTimeMillis();
    }

    /** The object's members as a map; an empty map for null. */
    public static Map<String, Object> toMap(JSONObject json) {
        Map<String, Object> map = new HashMap<>();
        if (json != null) {
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // opt keeps JSON's own values: nested objects stay JSONObject and null members
                // stay JSONObject.NULL.
                map.put(key, json.opt(key));
            }
        }
        return map;
    }

    public static JSONArray toJsonArray(List<String> list) {
        return new JSONArray(list);
    }

    /** null for a missing array. */
    public static int[] toIntArray(JSONArray array) {
        if (array == null) {
            return null;
        }
        int[] out = new int[array.length()];
        for (int i = 0; i < out.length; i++) {
            // Missing or non-numeric items become 0.
            out[i] = array.optInt(i);
        }
        return out;
    }

    public static String join(List<String> list, String separator) {
        return TextUtils.join(separator, list);
    }

    /** Gives a scheme-less "//host/…" address the scheme, https for platform sources. */
    public static String resolveUrl(String url, boolean platformApiAccess) {
        if (url == null) {
            return "";
        }
        // Only "//" addresses change; full URLs and other relative paths pass unchanged.
        return url.startsWith("//") ? (platformApiAccess ? "https:" : "http:") + url : url;
    }

    /** 9999 as is, 30010 as "3.0万", 150000000 as "1.5亿". */
    public static String formatCount(int count) {
        if (count < 10000) {
            return String.valueOf(count);
        }
        // Rounding to one decimal shows 99999999 as "10000.0万", because 亿 starts only at
        // 100000000.
        if (count < 100000000) {
            return String.format(Locale.US, "%.1f万", count / 10000f);
        }
        return String.format(Locale.US, "%.1f亿", count / 100000000f);
    }

    /** The view's place on screen: x, y, width, height. */
    public static int[] getViewLocation(View view) {
        if (view == null) {
            // A null view gives four zeros.
            return new int[4];
        }
        int[] xy = new int[2];
        view.getLocationOnScreen(xy);
        return new int[]{xy[0], xy[1], view.getWidth(), view.getHeight()};
    }

    public static int[] collectViewInfo(View view) {
        return getViewLocation(view);
    }

    public static int[] getViewPosition(View view) {
        return getViewLocation(view);
    }

    /** The click's extras for the reporters: its area, the ad view's rect, the touch points. */
    public static Map<ExtraKey, Object> buildClickParams(ClickEvent event, View adView) {
        Map<ExtraKey, Object> params = new HashMap<>();
        if (event.getClickArea() != null) {
            params.put(ExtraKey.KEY_CLICK_AREA, event.getClickArea());
        }
        // Arrays.toString gives "[10, 20, 300, 250]"; stripping the brackets and spaces leaves
        // "10,20,300,250".
        params.put(ExtraKey.KEY_AD_VIEW_RECT, Arrays.toString(getViewLocation(adView)).replaceAll("[\\[\\] ]", ""));
        if (event.getTouchCoords() != null) {
            params.put(ExtraKey.KEY_TOKEN_VIEW_COORDINATE, event.getTouchCoords());
        }
        return params;
    }

    /** 2 for the ad's buttons, 3 for its graphics. */
    public static int toTrueViewType(ClickArea area) {
        // Any other area, null included, counts as graphics.
        return area == ClickArea.BUTTON || area == ClickArea.DIRECT_ACTION_BTN ? 2 : 3;
    }
}
