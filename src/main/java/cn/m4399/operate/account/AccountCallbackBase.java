package cn.m4399.operate.account;

import android.text.TextUtils;

import cn.m4399.operate.JsonParsable;

import org.json.JSONObject;

/**
 * The login window's label: the agreement the player is asked to accept before logging in (its
 * title, text and reading hint, with links). A label without text means there is nothing to ask.
 */
class AccountCallbackBase implements JsonParsable {
    String title;
    String content;
    String read;

    @Override
    public boolean isSuccess(int status, JSONObject json) {
        JSONObject result = json.optJSONObject("result");
        return json.optInt("code") == 200 && result != null && !TextUtils.isEmpty(result.optString("content"));
    }

    @Override
    public void parse(JSONObject json) {
        title = json.optString("title");
        content = json.optString("content");
        read = json.optString("read");
    }
}
