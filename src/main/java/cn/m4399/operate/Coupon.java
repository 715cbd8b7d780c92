/*
 * Plain data holder for one coupon, filled field by field from a JSON object and printed by
 * toString for logs.
 */
package cn.m4399.operate;

import org.json.JSONObject;

public class Coupon {
    public String id;
    public String name;
    public int quota;
    public int minRecharge;
    public String expireTime;
    public String limitGames;
    public int status;
    public int iconType;
    public String iconTitle;
    public long expire;

    /**
     * Missing keys never throw here: optString gives an empty string, with or without the explicit
     * default, and optInt and optLong give 0, so a coupon parsed from {} has every String field ""
     * and every number 0.
     */
    public void fillFromJson(JSONObject json) {
        id = json.optString("id", "");
        name = json.optString("name", "");
        quota = json.optInt("quota", 0);
        minRecharge = json.optInt("min_recharge");
        expireTime = json.optString("expire_time", "");
        limitGames = json.optString("limit_games", "");
        status = json.optInt("status");
        expire = json.optLong("expire");
        iconType = json.optInt("icon_type");
        iconTitle = json.optString("icon_title");
    }

    /**
     * The text shows every field except iconType and expire.
     */
    @Override
    public String toString() {
        return "Coupon{"
                + "id='"
                + id
                + '\''
                + ", name='"
                + name
                + '\''
                + ", quota="
                + quota
                + ", minRecharge="
                + minRecharge
                + ", expireTime='"
                + expireTime
                + '\''
                + ", limitGames='"
                + limitGames
                + '\''
                + ", status="
                + status
                + ", iconTitle="
                + iconTitle
                + '}';
    }
}
