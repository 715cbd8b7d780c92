package cn.m4399.operate.main.authenticate;

import org.json.JSONObject;

import cn.m4399.operate.JsonParsable;

/**
 * Response type the authentication request is parsed into: the page where the player
 * authenticates.
 */
class AuthCallback implements JsonParsable {
    String url;

    @Override
    public boolean isSuccess(int status, JSONObject json) {
        return json.optInt("code") == 200;
    }

    @Override
    public void parse(JSONObject json) {
        url = json.optString("url");
    }
}
