/*
 * Parses a coupon reply into two lists held by VoucherLists. The "best" coupon, then
 * "useAbleList", then "vipUseAbleList" go into usableVouchers in that order, and "unUseAbleList"
 * goes into unusableVouchers. Example: one best coupon, two usable and one VIP coupon give four
 * usable entries, with the best first.
 */
package cn.m4399.operate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VoucherListResponse
{
    public VoucherLists vouchers = new VoucherLists();

    public static class VoucherLists implements JsonParsable
    {
        public List<Coupon> usableVouchers = new ArrayList<>();
        public List<Coupon> unusableVouchers = new ArrayList<>();

        @Override
        public boolean isSuccess(int i, JSONObject resp)
        {
            // Only the reply's code counts; the first argument is not read.
            return resp.optInt("code") == 200;
        }

        @Override
        public void parse(JSONObject data)
        {
            // Null data leaves both lists empty. The lists are not cleared, so each call appends
            // to what earlier calls added.
            if (data != null) {
                // 最优惠
                JSONObject bestJson = data.optJSONObject("best");
                if (bestJson != null) {
                    Coupon coupon = new Coupon();
                    coupon.fillFromJson(bestJson);
                    usableVouchers.add(coupon);
                }

                // 可用优惠券
                JSONArray usableJsonArr = data.optJSONArray("useAbleList");
                if ((usableJsonArr != null) && (usableJsonArr.length() > 0)) {
                    for (int i = 0; i < usableJsonArr.length(); i++) {
                        Coupon coupon = new Coupon();
                        // optJSONObject gives null for an element that is not an object, and that
                        // null is what fillFromJson receives.
                        coupon.fillFromJson(usableJsonArr.optJSONObject(i));
                        usableVouchers.add(coupon);
                    }
                }

                // vip 适用优惠券
                JSONArray vipUsableJsonArr = data.optJSONArray("vipUseAbleList");
                if ((vipUsableJsonArr != null) && (vipUsableJsonArr.length() > 0)) {
                    for (int i = 0; i < vipUsableJsonArr.length(); i++) {
                        Coupon coupon = new Coupon();
                        coupon.fillFromJson(vipUsableJsonArr.optJSONObject(i));
                        usableVouchers.add(coupon);
                    }
                }

                // 不可用优惠券
                JSONArray unUsableJsonArr = data.optJSONArray("unUseAbleList");
                if ((unUsableJsonArr != null) && (unUsableJsonArr.length() > 0)) {
                    for (int i = 0; i < unUsableJsonArr.length(); i++) {
                        Coupon coupon = new Coupon();
                        coupon.fillFromJson(unUsableJsonArr.optJSONObject(i));
                        unusableVouchers.add(coupon);
                    }
                }
            }
        }
    }
}
