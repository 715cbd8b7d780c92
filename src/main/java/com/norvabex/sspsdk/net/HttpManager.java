/*
 * Runs an HttpRequest on the background executor and reports one outcome to its listener. A 200
 * goes to requestAd with the body decoded as UTF-8. Anything else goes to onHttpError with the
 * status. Both receive a Callback holding that status and the milliseconds since the run began.
 */
package com.norvabex.sspsdk.net;

import com.norvabex.sspsdk.thread.ThreadManager;
import com.norvabex.sspsdk.util.Logger2;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/** Runs the SDK's requests off the caller's thread and answers their listener. */
public final class HttpManager {
    private static final HttpManager INSTANCE = new HttpManager();

    private HttpManager() {
    }

    public static HttpManager getInstance() {
        return INSTANCE;
    }

    public void execute(final HttpRequest request) {
        ThreadManager.getBackgroundExecutor().execute(new Runnable() {
            @Override
            public void run() {
                HttpManager.run(request);
            }
        });
    }

    private static void run(HttpRequest request) {
        long start = System.currentTimeMillis();
        // Stays -1 when an exception other than a timeout happens before any status is read.
        int status = -1;
        String body = null;
        try {
            int[] t = request.timeouts;
            HttpURLConnection conn = HttpUtils.openConnection(request.url, request.method,
                    t == null || t.length == 0 ? 5000 : t[0], null);
            // A second value overrides only the read timeout: {3000, 8000} connects within 3 s and
            // reads within 8 s.
            if (t != null && t.length > 1) {
                conn.setReadTimeout(t[1]);
            }
            if (request.body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", request.contentType);
                OutputStream out = conn.getOutputStream();
                out.write(request.body);
                out.close();
            }
            status = conn.getResponseCode();
            // Any other status, 204 or 206 included, leaves body null and is reported as an error
            // with that status.
            if (status == HttpURLConnection.HTTP_OK) {
                body = new String(HttpUtils.readAll(conn.getInputStream()), StandardCharsets.UTF_8);
            }
        } catch (SocketTimeoutException e) {
            status = -4;
        } catch (Exception e) {
            // An exception after the status was read, for example while reading the body, keeps
            // that status, so onHttpError can receive 200.
            Logger2.log("ssp_http", request.url, e);
        }
        AdRequestListener.Callback cb = new AdRequestListener.Callback(status, System.currentTimeMillis() - start);
        if (body != null) {
            request.callback.requestAd(body, cb);
        } else {
            request.callback.onHttpError(status, cb);
        }
    }
}
