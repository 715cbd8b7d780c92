package cn.m4399.operate;

import org.json.JSONObject;

/**
 * The plain response of a request: it succeeds on HTTP 200, and the result carries the reply's
 * code and message, with the reply's result object kept as it came.
 */
public class AbstractRequestHandler implements JsonParsable {
    /** The reply's result, as it came. */
    public JSONObject result;

    @Override
    public boolean isSuccess(int status, JSONObject json) {
        return status == 200;
    }

    @Override
    public void parse(JSONObject json) {
        result = json;
    }
}
