/*
 * Posts the logged-in user's uid and state, added to the SDK info parameters, and enqueueAs hands
 * the callback an instance of this class. A reply counts as a success only when its code is 200.
 * Only then does parse fill the four public status fields.
 */
package cn.m4399.operate;

import org.json.JSONObject;

import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.provider.UserModel;
import net.Request;

/**
 * The logged-in player's account status on the server: its real-name check. The server answers
 * 10605 instead when it has a VIP notice for the player.
 */
public class AccountStatusRequest implements JsonParsable {
    public int idCardState;
    public boolean idChecked;
    public boolean idCardEditable;
    public int validateState;

    public static void send(Callback callback) {
        UserModel user = ProviderRegistry.getInstance().getUserModel();
        Request.post()
                .url("https://m.sdkapi.example/openapiv2/user-status.html")
                .setBodyParams(ProviderRegistry.getInstance().getSdkInfo().with("uid", user.uid).with("state", user.state))
                .enqueueAs(AccountStatusRequest.class, callback);
    }

    @Override
    public boolean isSuccess(int status, JSONObject json) {
        // Only the JSON code decides success; the HTTP status is ignored. Any other code, 10605
        // included, is a failure.
        return json.optInt("code") == 200;
    }

    @Override
    public void parse(JSONObject json) {
        // A missing key reads as 0 or false through optInt and optBoolean.
        idCardState = json.optInt("idcard_state");
        idChecked = json.optBoolean("id_checked_real");
        idCardEditable = json.optBoolean("idcard_editable");
        validateState = json.optInt("validateState");
    }
}
