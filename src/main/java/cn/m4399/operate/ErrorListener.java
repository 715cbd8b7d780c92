/*
 * Receives an error's tag, its state code string and its JSON payload.
 */
package cn.m4399.operate;

import org.json.JSONObject;

public interface ErrorListener {
  void onError(String tag, String stateCode, JSONObject json);
}
