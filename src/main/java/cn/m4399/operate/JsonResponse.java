/*
 * Wraps a string given at construction: getValue returns it unchanged, parseValue ignores its
 * input and returns null, and toJson returns a new empty JSON object.
 */
package cn.m4399.operate;

import org.json.JSONObject;

public class JsonResponse extends JsonResponseBase {
    private final String value;

    public JsonResponse(String value) {
        this.value = value;
    }

    @Override
    protected String parseValue(String raw) {
        return null;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public JSONObject toJson() {
        return new JSONObject();
    }
}
