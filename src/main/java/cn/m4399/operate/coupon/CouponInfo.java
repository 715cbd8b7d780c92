package cn.m4399.operate.coupon;

import org.json.JSONObject;

/**
 * A recharge coupon as a paid order's answer names it: the player gets it once the recharged sum
 * reaches the target.
 */
public class CouponInfo {
    public String name;
    public String desc;
    public int recharged;
    public int target;

    /** The coupon of the answer, or null when it names none. */
    public static CouponInfo from(JSONObject json) {
        // No coupon object in the answer gives null, not an empty coupon.
        if (json == null) {
            return null;
        }
        CouponInfo coupon = new CouponInfo();
        coupon.name = json.optString("name");
        coupon.desc = json.optString("desc");
        coupon.recharged = json.optInt("recharged");
        coupon.target = json.optInt("target");
        return coupon;
    }

    public boolean isObtained() {
        // A target of 0 counts as obtained, and so does a missing one, since optInt gives 0.
        return recharged >= target;
    }
}
