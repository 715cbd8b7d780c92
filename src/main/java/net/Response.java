/*
 * Carries the outcome of one HttpExecutor run and turns it into an ApiResult. statusCode holds an
 * internal error code and stays 0 only for a reply that was received, and errorCode holds the HTTP
 * status. The body is decoded with the charset from Content-Type before being parsed as JSON.
 * parseAs picks the path: a nonzero statusCode gives a failed result with a message from ERRORS,
 * otherwise the JSON goes to a JsonParsable made from the given class.
 */
package net;

import android.text.TextUtils;

import cn.m4399.operate.JsonParsable;
import cn.m4399.operate.ReflectUtils;
import cn.m4399.operate.Logger2;
import cn.m4399.operate.ResUtils2;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import cn.m4399.operate.result.ApiResult;
import cn.m4399.operate.result.ErrorMessages;

import org.json.JSONException;
import org.json.JSONObject;

public class Response {

    /**
     * Maps the internal error codes HttpExecutor sets to string resource ids used as failure
     * messages.
     */
    public static final ErrorMessages ERRORS = new ErrorMessages()
            .put(181, ResUtils2.stringId("m4399_network_error_auth_failure"))
            .put(182, ResUtils2.stringId("m4399_network_error_client"))
            .put(184, ResUtils2.stringId("m4399_network_error_no_connection"))
            .put(183, ResUtils2.stringId("m4399_network_error_network"))
            .put(185, ResUtils2.stringId("m4399_network_error_parse"))
            .put(186, ResUtils2.stringId("m4399_network_error_server"))
            .put(187, ResUtils2.stringId("m4399_network_error_timeout"));
    private int statusCode;
    private int errorCode;
    private Map headers;
    private boolean received = false;
    private long contentLength = 0;
    /**
     * Starts empty so log can read body.length when no body was read.
     */
    private byte[] body = new byte[0];

    static ApiResult parseResult(int status, JSONObject obj, Class cls) {
        // A null instance or a null JSON object gives a failed result with code 188.
        JsonParsable parsable = (JsonParsable) ReflectUtils.newInstance(cls);
        if (parsable == null || obj == null) {
            return new ApiResult(188, false, ResUtils2.stringId("m4399_network_error_parse"));
        }

        if (parsable.isSuccess(status, obj)) {
            // Parses the nested result object when there is one, else the whole reply; the code
            // defaults to 0 if absent.
            JSONObject result = obj.optJSONObject("result");
            parsable.parse(result == null ? obj : result);
            String message = obj.optString("message", "success");
            return new ApiResult(obj.optInt("code"), true, message, parsable);
        }

        String error = ResUtils2.getString(ResUtils2.stringId("m4399_network_error_normal"));
        String message = obj.optString("message", error);
        // isNull is also true for a missing key, so both cases give 188.
        int code = obj.isNull("code") ? 188 : obj.optInt("code");
        return new ApiResult(code, false, message);
    }

    private String getContentType() {
        if (headers != null) {
            String ct = (String) headers.get("Content-Type");
            if (!TextUtils.isEmpty(ct)) {
                return ct;
            }
        }
        return "";
    }

    String getCharset() {
        String contentType = getContentType();
        if (contentType != null && !TextUtils.isEmpty(contentType)) {
            // Example: application/json; charset=GBK yields GBK, while a missing or differently
            // cased charset parameter falls back to UTF-8.
            String[] contentTypeParams = contentType.split(";", 0);
            for (int i = 1; i < contentTypeParams.length; i++) {
                String[] keyValue = contentTypeParams[i].trim().split("=", 0);
                if (keyValue.length == 2 && keyValue[0].equals("charset")) {
                    return keyValue[1];
                }
            }
        }

        return "UTF-8";
    }

    public ApiResult parseAs(Class cls) {
        // A request that got no response fails with the code and message HttpExecutor gave it.
        if (statusCode != 0) {
            // The message is the resource id from ERRORS, or null for a code it lacks.
            return new ApiResult(statusCode, false, (Integer) ERRORS.get(statusCode));
        }
        // errorCode, the HTTP status, is what isSuccess receives.
        return parseResult(errorCode, getJson(), cls);
    }

    Response setStatusCode(int statusCode) {
        this.statusCode = statusCode;
        return this;
    }

    Response setHeaders(Map headers) {
        this.headers = headers;
        return this;
    }

    Response setReceived(boolean received) {
        this.received = received;
        return this;
    }

    Response setBody(byte[] body, long contentLength) {
        this.body = body;
        this.contentLength = contentLength;
        return this;
    }

    Response setErrorCode(int errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    public String getBodyText() {
        try {
            if (body != null) {
                // An unknown charset name throws and makes this return null.
                return new String(body, getCharset());
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    public JSONObject getJson() {
        // Failed requests never parse, and a non-JSON or empty body returns null.
        if (isReceived()) {
            try {
                String text = getBodyText();
                return text == null ? null : new JSONObject(text);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public void log() {
        String contentType = getContentType();
        // Image responses log only their sizes, not the decoded body.
        if (contentType.contains("image")) {
            Logger2.log("\nResponse: %s, \n\tContent-length: %s(%s) \n\tHeaders:%s",
                    statusCode, contentLength, body.length, headers);
        } else {
            Logger2.log("\nResponse: %s, \n\tContent-length: %s(%s) \n\tHeaders:%s \n\tBody: %s",
                    statusCode, contentLength, body.length, headers, getBodyText());
        }
    }

    boolean isReceived() {
        return received;
    }

    @Override
    public String toString() {
        return "Response{" +
                "mStatusCode=" + statusCode +
                ", mHeaders=" + headers +
                ", mContentLength=" + contentLength +
                '}';
    }
}
