/*
 * Percent-encodes a string as UTF-8 form data; if the encoding is unsupported, it logs and returns
 * the input unchanged.
 */
package cn.m4399.operate;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public abstract class UrlUtils {

    public static String encodeUrl(String url) {
        try {
            return URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger2.log(e.getMessage());
            return url;
        }
    }

}
