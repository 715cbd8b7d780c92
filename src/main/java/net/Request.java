/*
 * A fluent builder for one HTTP call that holds the method, headers, URL, query params and body
 * params. It then either runs itself on the calling thread through HttpExecutor or hands itself to
 * the task classes. getFullUrl resolves the URL through the shared DomainRecovery when signing is
 * on and appends the query params; the HttpMethod constants call it to build the connection.
 * Params are kept in raw maps of strings, with empty values stored as empty strings.
 */
package net;

import android.text.TextUtils;

import cn.m4399.operate.Callback;
import cn.m4399.operate.Logger2;

import cn.m4399.operate.result.ApiResult;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Request {
    final HttpMethod method;
    final RequestHeaders headers;
    String url;
    Map queryParams;
    Map bodyParams;
    /**
     * On by default, so getFullUrl routes the URL through DomainRecovery unless setSigning(false)
     * is called.
     */
    boolean signed = true;

    protected Request(HttpMethod method) {
        this.method = method;
        this.headers = RequestHeaders.create();
    }

    /**
     * Builds JSON-like text for logging only: digit-only values stay bare and others are quoted as
     * they are, in map order. Example: id "42" and name "bob" log as {"id":42, "name":"bob"}.
     */
    private static String buildBodyJson(Request request) {
        Map bodyParams = request.bodyParams;
        if (null == bodyParams) {
            return "{}";
        }
        Set<Map.Entry<String, String>> entrySet = bodyParams.entrySet();
        Iterator<Map.Entry<String, String>> iterator = entrySet.iterator();
        if (!iterator.hasNext()) {
            return "{}";
        }
        // Construct json string
        StringBuilder builder = new StringBuilder();
        builder.append('{');
        for ( ; ; ) {
            Map.Entry<String, String> entry = iterator.next();
            String value = entry.getValue();
            if (TextUtils.isEmpty(value)) {
                value = "\"\"";
            } else if (!TextUtils.isDigitsOnly(value)) {
                // string value
                value = "\"" + value + "\"";
            }
            builder.append('"').append(entry.getKey()).append('"');
            builder.append(':').append(value);
            if (!iterator.hasNext()) {
                break;
            }
            builder.append(',').append(' ');
        }
        return builder.append('}').toString();
    }

    /**
     * Creates the map when null, ignores an empty key but still returns the map, and stores a null
     * or empty value as an empty string.
     */
    static Map putParam(Map target, String key, String value) {
        if (target == null) {
            target = new HashMap();
        }
        if (TextUtils.isEmpty(key)) {
            return target;
        }
        value = TextUtils.isEmpty(value) ? "" : value;
        target.put(key, value);
        return target;
    }

    /**
     * Keys already present take the incoming values.
     */
    static Map mergeParams(Map me, Map params) {
        if (me == null) {
            me = new HashMap();
        }
        if (params == null) {
            return me;
        }

        me.putAll(params);
        return me;
    }

    public static Request get() {
        return new Request(HttpMethod.GET);
    }

    public static Request head() {
        return new Request(HttpMethod.HEAD);
    }

    public static Request post() {
        return new Request(HttpMethod.POST);
    }

    public ApiResult toResult(Class cls) {
        // Blocks the calling thread for the whole exchange, and Android rejects network calls on
        // the main thread.
        return new HttpExecutor().execute(this).parseAs(cls);
    }

    public Request url(String url) {
        this.url = url;
        return this;
    }

    public Request addBodyParam(String name, String value) {
        // A null value is dropped here, while an empty one is kept as an empty string.
        if (TextUtils.isEmpty(name) || value == null) {
            return this;
        }
        bodyParams = putParam(bodyParams, name, value);
        return this;
    }

    public Request setBodyParams(Map bodyParams) {
        // Merges rather than replaces: earlier params stay unless the new map has the same key.
        this.bodyParams = mergeParams(this.bodyParams, bodyParams);
        return this;
    }

    public Request setSigning(boolean signing) {
        signed = signing;
        return this;
    }

    public void enqueue(Callback callback) {
        new ResponseTask().enqueue(this, callback);
    }

    public void enqueueAs(Class cls, Callback callback) {
        new ResultTask().enqueue(this, cls, callback);
    }

    public Map getBodyParams() {
        return bodyParams;
    }

    String getContentType() {
        return "application/x-www-form-urlencoded; charset=UTF-8";
    }

    /**
     * Enqueues this request and ignores its result.
     */
    public void fire() {
        enqueue(new Callback() { // Noop
            @Override
            public void onResult(ApiResult result) {

            }
        });
    }

    public Response executeSync() {
        return new HttpExecutor().execute(this);
    }

    public Request addHeader(String name, String value) {
        headers.addHeader(name, value);
        return this;
    }

    /**
     * Returns the live map, so changes to it affect this request.
     */
    public Map getRequestHeaders() {
        return headers.getHeaders();
    }

    public int getMethodCode() {
        return method.getCode();
    }

    public void logRequest() {
        HashMap headers = this.headers.getHeaders();
        if (method.equals(HttpMethod.POST)) {
            Logger2.log("\n%s %s\n \tHeaders:%s\n \tBody: %s",
                    method.method, getFullUrl(), headers, buildBodyJson(this));
        } else {
            Logger2.log("\n%s %s\n \tHeaders:%s", method.method, getFullUrl(), headers);
        }
    }

    public String getFullUrl() {
        // The resolved URL overwrites the field, so a later call resolves the already resolved URL
        // again; logRequest and the HttpMethod both call this for one request.
        if (signed) {
            url = HttpConfig.getClient().resolveUrl(url);
        }
        return HttpMethod.appendQuery(url, queryParams);
    }

    public String getUrl() {
        return url;
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(url);
    }

    /** The client makes one attempt a request: its retry policy has no retries. */
    public boolean canRetry() {
        return false;
    }
}
