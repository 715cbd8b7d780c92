package cn.m4399.operate;

import org.json.JSONObject;

/** A response that holds one value, parsed from its raw text. */
public abstract class JsonResponseBase {
    /**
     * Takes the raw text and returns the value the response holds.
     */
    protected abstract String parseValue(String raw);

    public abstract String getValue();

    public abstract JSONObject toJson();
}
