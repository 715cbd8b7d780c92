package cn.m4399.operate;

import android.text.TextUtils;

import cn.m4399.operate.coupon.VipCoupons;

/**
 * Counts, for each player, the VIP coupon popups that closed (or that had nothing to show); the
 * coupon request sends the count as "connects", so the server can stop offering them.
 */
public abstract class VipCouponTracker {

    public static void onClosed() {
        String closed = Prefs.getString(VipCoupons.couponsKey(), "");
        // The count is stored as a string. Absent or empty starts it at 1; otherwise "3" becomes
        // "4". A non-numeric value throws.
        Prefs.putString(VipCoupons.couponsKey(),
                String.valueOf(TextUtils.isEmpty(closed) ? 1 : Integer.parseInt(closed) + 1));
    }
}
