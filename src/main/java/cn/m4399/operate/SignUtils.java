package cn.m4399.operate;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/** Signs request parameters for the SDK's APIs. */
public abstract class SignUtils {

    /**
     * The setting that holds the signing key; without it, the key given in the code signs.
     */
    public static final String KEY_SETTING = "operate.signKey";

    /** The pay server's API: orders are placed and their state asked for here. */
    public static String apiUrl = "https://m.api.example/openapiv2/pay-order.html";

    /**
     * Returns a copy of the params with "sign": the md5 of the url's path, the params sorted by
     * name as name=value joined by '&', and the key.
     */
    public static Map<String, String> sign(String url, Map<String, String> params, String key) {
        // Example: this url with {b=2, a=1} gives "/openapiv2/pay-order.html?a=1&b=2&", and the
        // key follows.
        StringBuilder text = new StringBuilder(Uri.parse(url).getPath()).append('?');
        // TreeMap sorts the params by name, so the same params always give the same sign.
        for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
            text.append(e.getKey()).append('=').append(e.getValue()).append('&');
        }
        // The caller's map is left unchanged. A "sign" already in it is signed over and then
        // replaced.
        Map<String, String> signed = new HashMap<>(params);
        // When the system property is set, its key replaces the one given.
        signed.put("sign", Md5Utils2.stringMd5(text + System.getProperty(KEY_SETTING, key)));
        return signed;
    }
}
