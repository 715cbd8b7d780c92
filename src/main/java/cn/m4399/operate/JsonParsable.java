package cn.m4399.operate;

import org.json.JSONObject;

/** A response model that the HTTP client checks and fills from the server's JSON. */
public interface JsonParsable {
    /** Whether the response with this HTTP status and body counts as a success. */
    boolean isSuccess(int status, JSONObject json);

    /**
     * Reads the model's fields out of the server's JSON body.
     */
    void parse(JSONObject json);
}
