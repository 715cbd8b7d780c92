package cn.m4399.operate;

import cn.m4399.operate.coupon.CouponInfo;

/** The state kept for a payment beside its order. */
public abstract class PayModels {

    /** The recharge coupon that the payment's order counts toward, when the server names one. */
    public static class Status {
        CouponInfo coupon;

        public boolean hasCoupon() {
            return coupon != null;
        }

        /**
         * Returns the stored coupon as it is; nothing is fetched.
         */
        public CouponInfo refreshCoupon() {
            return coupon;
        }
    }
}
