/*
 * Holds one HTTP response; the getters turn a null header map or body into empty values.
 */
package cn.m4399.operate;

import java.util.HashMap;
import java.util.Map;

public class HttpResult {
    private int statusCode;
    private Map headers;
    private String body;

    public HttpResult(int statusCode, Map headers, String body) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public Map getHeaders() {
        // A null header map yields a new empty map on each call, so writes to it are lost.
        return headers == null ? new HashMap() : headers;
    }

    public String getBody() {
        return body == null ? "" : body;
    }

    public boolean isRedirect() {
        // Only 301 and 302 count as redirects; other 3xx codes are treated as final.
        return statusCode == 302 || statusCode == 301;
    }
}
