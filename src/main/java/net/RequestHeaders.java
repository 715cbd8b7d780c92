/*
 * Keeps a request's headers in a map that starts with a User-Agent built from the system agent
 * string plus tokens from the app context.
 */
package net;

import cn.m4399.operate.AppContext;

import java.util.HashMap;
import java.util.List;

/**
 * 自定义请求头
 */
public class RequestHeaders {
    private HashMap headers;

    static RequestHeaders create() {
        RequestHeaders requestHeaders = new RequestHeaders();
        requestHeaders.headers = new HashMap();
        return requestHeaders.addHeader("User-Agent", buildUserAgent());
    }

    public static String buildUserAgent() {
        String ua = System.getProperty("http.agent");

        List<AgentToken> tokens = AppContext.getInstance().agentTokens;
        if (tokens != null && tokens.size() > 0) {
            for (AgentToken token : tokens) {
                // Mode 0 puts the token in front, any other mode after the agent
                if (token.mode == 0) {
                    ua = new StringBuilder().append(token.text).append(" ").append(ua).toString();
                } else {
                    ua = new StringBuilder().append(ua).append(" ").append(token.text).toString();
                }
            }
        }

        return ua;
    }

    public RequestHeaders addHeader(String name, String value) {
        // Empty names are ignored and null values become empty strings.
        Request.putParam(headers, name, value);
        return this;
    }

    HashMap getHeaders() {
        return headers;
    }
}
