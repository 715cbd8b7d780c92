/*
 * Holds the logged-in user's account data, filled from a server JSON reply by parse and saved
 * through UserStore by persist. It is Serializable, so stored copies depend on serialVersionUID.
 * Other code sends state with its requests and sets phoneBound to 2 after a passed phone
 * authentication. isValid requires both uid and state, and toUser builds the public UserInfo from
 * a subset of the fields.
 */
package cn.m4399.operate.provider;

import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import cn.m4399.operate.JsonParsable;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.UserStore;

import java.io.Serializable;

import org.json.JSONObject;

@Keep
public class UserModel implements Serializable, JsonParsable {
    /**
     * Changing this number makes copies serialized with the old number fail to deserialize.
     */
    public static final long serialVersionUID = 8627285752132208436L;

    public static final String KEY_LOGIN_TYPE = "key_login_type";
    public static final String KEY_CLOUD_EXT = "key_cloud_ext";

    public String state = "";
    public String code = "";
    public String name = "";
    public String nick = "";
    public String uid = "";
    public String phone = "";
    /**
     * Starts as "0", and both clear and parse reset it to "0".
     */
    public String server = "0";
    public String avatar = "";
    public String accessToken = "";
    public String accountType = "";
    public String greeting = "";
    /**
     * parse sets -1 when the reply lacks phone_bound.
     */
    public int phoneBound;
    public boolean idCheckedReal;
    public int idCardState;
    public String vipQq = "";
    public String vipQqName = "";
    public boolean idCardEditable;
    public int validateState;
    public String level;
    public String vipInfo = "";
    boolean idChecked;

    public UserModel clear() {
        // Resets every field except phoneBound, idCheckedReal and idCardState, which keep their
        // values.
        state = code = name = nick = uid = phone = avatar = greeting = accessToken = accountType = "";
        server = "0";
        idCardEditable = false;
        validateState = 0;
        vipQq = vipQqName = level = vipInfo = "";
        idChecked = false;

        // Saves the cleared model, so the stored copy is emptied too.
        persist();
        return this;
    }

    /**
     * Sets the four identity-card fields in one call without persisting; call persist to store
     * them.
     */
    public void change(int checkState, boolean checked, boolean editable, int state) {
        idCardState = checkState;
        idCheckedReal = checked;
        idCardEditable = editable;
        validateState = state;
    }

    public void persist() {
        UserStore.save(this);
    }

    public void setServer(String server) {
        this.server = server;
    }

    public boolean isValid() {
        // Both uid and state must be non-empty, so, for example, a cleared model is invalid.
        return !TextUtils.isEmpty(uid) && !TextUtils.isEmpty(state);
    }

    public UserInfo toUser() {
        // The VIP flag is true for any non-empty vipInfo.
        return new UserInfo(uid, nick, avatar, accessToken, phone, !TextUtils.isEmpty(vipInfo), level, idCheckedReal);
    }

    @Override
    public boolean isSuccess(int code, JSONObject jsonObject) {
        // Accepts status 200 or 100; the JSON body is not examined.
        return code == 200 || code == 100;
    }

    @NonNull
    @Override
    public String toString() {
        // Lists most fields, but leaves out vipInfo and idChecked.
        return "UserModel{"
                + "state='" + state + '\''
                + ", code='" + code + '\''
                + ", name='" + name + '\''
                + ", nick='" + nick + '\''
                + ", uid='" + uid + '\''
                + ", phone='" + phone + '\''
                + ", server='" + server + '\''
                + ", avatar='" + avatar + '\''
                + ", accessToken='" + accessToken + '\''
                + ", accountType='" + accountType + '\''
                + ", greeting='" + greeting + '\''
                + ", phoneBound=" + phoneBound
                + ", idCheckedReal=" + idCheckedReal
                + ", idCardState=" + idCardState
                + ", vipQq='" + vipQq + '\''
                + ", vipQqName='" + vipQqName + '\''
                + ", idCardEditable=" + idCardEditable
                + ", validateState=" + validateState
                + ", level=" + level
                + '}';
    }

    @Override
    public void parse(JSONObject json) {
        // state and code keep their current values when the reply lacks them; every other field is
        // overwritten, with defaults for missing keys.
        state = json.optString("state", state);
        code = json.optString("code", code);
        // nick falls back to username when nick is null or absent; for example, {"username":"a"}
        // gives nick "a".
        nick = json.isNull("nick") ? json.optString("username", "") : json.optString("nick", "");
        uid = json.optString("uid");
        phone = json.optString("bindedphone", "");
        name = json.optString("username", "");
        avatar = json.optString("avatar_middle", "");
        greeting = json.optString("hello", "");
        accessToken = json.optString("access_token", "");
        accountType = json.optString("account_type");
        phoneBound = json.optInt("phone_bound", -1);
        idChecked = json.optBoolean("id_checked", false);
        idCheckedReal = json.optBoolean("id_checked_real", false);
        idCardState = json.optInt("idcard_state");
        idCardEditable = json.optBoolean("idcard_editable");
        validateState = json.optInt("validateState");
        // A JSON null in vip_qq gives an empty string instead of the text "null" that optString
        // would return.
        vipQq = json.isNull("vip_qq") ? "" : json.optString("vip_qq", "");
        vipQqName = json.optString("vip_qq_name", "");
        server = "0";

        JSONObject vipInfoObject = json.optJSONObject("vip_info");
        // level is empty when vip_info is not a JSON object.
        level = vipInfoObject == null ? "" : vipInfoObject.optString("level");
        // vipInfo keeps the raw vip_info text, such as the object's JSON string, and is empty when
        // the key is absent or null.
        vipInfo = json.isNull("vip_info") ? "" : json.optString("vip_info", "");
    }
}
