/*
 * Opens HttpURLConnections with a method, one timeout for both connect and read, and optional
 * headers. Also reads an input stream to its end into a byte array.
 */
package com.norvabex.sspsdk.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/** Plain HttpURLConnection helpers. */
public final class HttpUtils {
    private HttpUtils() {
    }

    /** An opened (not yet connected) connection with the headers set. */
    public static HttpURLConnection openConnection(String url, String method, int timeoutMillis,
                                                   Map<String, String> headers) throws IOException {
        // The cast expects an http or https URL. Another scheme fails here with a
        // ClassCastException rather than an IOException.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(timeoutMillis);
        // Reading uses the same value. HttpManager may override it afterwards with setReadTimeout.
        conn.setReadTimeout(timeoutMillis);
        // A null map sends no extra headers.
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                conn.setRequestProperty(h.getKey(), h.getValue());
            }
        }
        return conn;
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        // With a non-empty buffer, read returns -1 only at end of stream and does not return 0, so
        // the loop ends there.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        // On success the given stream is closed here, although this method did not open it.
        in.close();
        return out.toByteArray();
    }
}
