package cn.m4399.operate;

import org.json.JSONObject;

/** An item of a list the server sends, filled from its JSON by {@link #parseJson}. */
public abstract class BaseItem {
    /**
     * Does nothing by default; items with fields override it.
     */
    void parseJson(JSONObject obj) {
    }
}
