/*
 * Receives an int code together with the parsed JSON object.
 */
package cn.m4399.operate;

import org.json.JSONObject;

public interface JsonCallback
{
    void onResult(int code, JSONObject parsedJson);
}
