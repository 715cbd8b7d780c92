/*
 * Each constant turns a Request into a configured HttpURLConnection. GET and HEAD put body params
 * into the URL query and leave connecting to the caller, while POST form-encodes them into the
 * request body, which opens the connection. All three share prepareConnection for headers,
 * timeouts and the method name, and buildQuery and appendQuery for encoding. getCode gives each
 * method a number; HEAD's 4 tells HttpExecutor not to read a body.
 */
package net;

import android.text.TextUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

public enum HttpMethod {
    /**
     * GET 请求
     */
    GET("GET") {
        @Override
        public HttpURLConnection execute(Request request) throws IOException {
            return openRequest(request);
        }

        @Override
        public int getCode() {
            return 0;
        }
    },
    /**
     * HEAD 请求
     */
    HEAD("HEAD") {
        @Override
        public HttpURLConnection execute(Request request) throws IOException {
            return openRequest(request);
        }

        @Override
        public int getCode() {
            return 4;
        }
    },
    /**
     * POST 请求
     */
    POST("POST") {
        @Override
        public HttpURLConnection execute(Request request) throws IOException {
            // Body params are not put in the URL here; only the query params that getFullUrl
            // appends appear there.
            HttpURLConnection connection = prepareConnection(new URL(request.getFullUrl()),
                    request.headers.getHeaders());

            byte[] bodyParams = encodeBody(request);

            writeBody(connection, request.getContentType(), bodyParams);
            return connection;
        }

        @Override
        public int getCode() {
            return 1;
        }

        void writeBody(HttpURLConnection connection, String contentType, byte[] body)
                throws IOException {
            connection.setDoOutput(true);
            // A caller-supplied Content-Type header wins over the form-encoded default.
            if (!connection.getRequestProperties().containsKey("Content-Type")) {
                connection.setRequestProperty("Content-Type", contentType);
            }
            // getOutputStream connects and starts sending, so every header must be set before this
            // line.
            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            // A request without body params is sent with an empty body
            if (body != null) {
                out.write(body);
            }
            out.close();
        }

        byte[] encodeBody(Request request) throws UnsupportedEncodingException {
            Map params = request.bodyParams;
            if (params != null && params.size() > 0) {
                // Example: a map holding name "a b" encodes to the bytes of name=a+b.
                return buildQuery(params).getBytes("UTF-8");
            }
            return null;
        }
    };

    final String method;

    HttpMethod(String method) {
        this.method = method;
    }

    private HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setInstanceFollowRedirects(HttpURLConnection.getFollowRedirects());
        return connection;
    }

    /**
     * Entries with a null key or value are dropped, and the separator goes before every pair but
     * the first. Pairs follow the map's iteration order, so HashMap params come out in no fixed
     * order.
     */
    protected static String buildQuery(Map params) {
        StringBuilder builder = new StringBuilder();
        Set<Map.Entry<String, String>> entrys = params.entrySet();
        for (Map.Entry<String, String> entry : entrys) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (key == null || value == null) {
                continue;
            }
            if (builder.length() != 0) {
                builder.append('&');
            }
            // Encoding
            try {
                builder.append(URLEncoder.encode(key, "UTF-8"));
                builder.append('=');
                builder.append(URLEncoder.encode(value, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                builder.append(key);
                builder.append("=");
                builder.append(value);
            }
        }
        return builder.toString();
    }

    static String appendQuery(String url, Map params) {
        StringBuilder builder = new StringBuilder(TextUtils.isEmpty(url) ? "" : url);
        if (params == null || params.size() <= 0) {
            return builder.toString();
        }

        if (url.indexOf('?') == -1) {
            builder.append("?");
        } else if (!url.endsWith("&")) {
            builder.append("&");
        }
        builder.append(buildQuery(params));
        return builder.toString();
    }

    protected HttpURLConnection prepareConnection(URL url, Map headers) throws IOException {
        HttpURLConnection connection;
        String protocol = url.getProtocol();
        // An HTTPS URL opens an HttpsURLConnection, which picks up the default socket factory set
        // by HttpConfig.
        if (protocol.equalsIgnoreCase("HTTPS")) {
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            connection = conn;
        } else {
            connection = createConnection(url);
        }

        // Caller headers are applied first, so the Accept-Encoding value set below replaces any
        // they gave; headers with an empty name are skipped.
        if (headers != null && headers.size() > 0) {
            Set<Map.Entry<String, String>> entry = headers.entrySet();
            for (Map.Entry<String, String> item : entry) {
                if (!TextUtils.isEmpty(item.getKey())) {
                    connection.setRequestProperty(item.getKey(), item.getValue());
                }
            }
        }

        // Do not request the gzip of the response data,
        // use the original data of the response.
        connection.setRequestProperty("Accept-Encoding", "identity");

        connection.setRequestMethod(method);

        // 45 seconds each for connecting and for waiting between reads.
        connection.setConnectTimeout(45000);
        connection.setReadTimeout(45000);

        // Caches are off so every request reaches the network.
        connection.setUseCaches(false);
        connection.setDoInput(true); // always input

        return connection;
    }

    /**
     * 构建 HTTP 请求，请参考 {@link HttpMethod}
     *
     * @param request 请求
     * @return HttpURLConnection 连接
     * @throws IOException 如果连接失败
     */
    public abstract HttpURLConnection execute(Request request) throws IOException;

    /**
     * Opens and configures the connection but does not connect; GET and HEAD send no body, so
     * their body params go in the url's query.
     */
    protected HttpURLConnection openRequest(Request request) throws IOException {
        HttpURLConnection connection = prepareConnection(new URL(appendQuery(request.getFullUrl(), request.bodyParams)),
                request.headers.getHeaders());

        return connection;
    }

    /**
     * HttpExecutor compares this with HEAD's code to decide whether a body is read.
     */
    public abstract int getCode();
}
