/*
 * Receives a named event together with its JSON payload object.
 */
package cn.m4399.operate;

import org.json.JSONObject;

public interface EventListener {
    void onEvent(String event, JSONObject json);
}
