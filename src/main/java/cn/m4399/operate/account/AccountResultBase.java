package cn.m4399.operate.account;

import cn.m4399.operate.JsonParsable;
import cn.m4399.operate.provider.UserModel;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * An account API's answer that logs a player in (the OAuth callback's, the game box token's):
 * the player, and the bind-phone step that the server asks of this login.
 */
public class AccountResultBase implements JsonParsable, Serializable {
    final UserModel user = new UserModel();

    @Override
    public boolean isSuccess(int status, JSONObject json) {
        int code = json.optInt("code");
        return (code == 200 || code == 100) && json.optJSONObject("result") != null;
    }

    @Override
    public void parse(JSONObject json) {
        user.parse(json);
        LoginBindPhone.configure(json.optJSONObject("bind_phone"));
    }
}
