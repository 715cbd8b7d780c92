/*
 * Turns a JSON array of coupons into ViewPager pages. The constructor parses each entry into a
 * Coupon once. instantiateItem inflates a fresh page per position, fills it through bindCoupon and
 * returns the view itself as the page key. isViewFromObject matches that key by identity, and
 * destroyItem removes the view from the container.
 */
package cn.m4399.operate.coupon;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import cn.m4399.operate.ResUtils2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VipCouponPagerAdapter extends PagerAdapter {
    private final List coupons = new ArrayList();

    public VipCouponPagerAdapter(JSONArray coupons) {
        // A null array leaves the list empty, so getCount returns 0 and no page is created.
        for (int i = 0; coupons != null && i < coupons.length(); i++) {
            this.coupons.add(new Coupon(coupons.optJSONObject(i)));
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return coupons.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        View v = LayoutInflater.from(container.getContext())
                .inflate(ResUtils2.getLayout("m4399_ope_vip_coupon_adapter"), container, false);
        // The view is added by hand because inflate was given attachToRoot false, and ViewPager
        // expects instantiateItem to add it.
        container.addView(v);

        Coupon coupon = (Coupon) coupons.get(position);
        bindCoupon(coupon, v);

        return v;
    }

    private void bindCoupon(Coupon coupon, View v) {
        TextView quota = v.findViewById(ResUtils2.getId("m4399_ope_id_tv_coupon_quota"));
        TextView tvName = v.findViewById(ResUtils2.getId("m4399_ope_id_tv_coupon_name"));
        TextView desc = v.findViewById(ResUtils2.getId("m4399_ope_id_tv_coupon_desc"));
        TextView tag = v.findViewById(ResUtils2.getId("m4399_ope_new_coupon_icon"));

        quota.setText(String.valueOf(coupon.quota));
        // The name may carry HTML markup, which is rendered as styled text.
        tvName.setText(Html.fromHtml(coupon.name));
        desc.setText(coupon.description);

        // Pages are inflated fresh each time, so hiding the tag here never has to be undone for
        // another coupon.
        if (coupon.iconType == 0) { // no tag
            tag.setVisibility(View.GONE);
        } else { // vip or exclusive
            tag.setText(coupon.iconTitle);

            // icon_type 1 selects the exclusive background; any other nonzero value gets the vip
            // background.
            int background = coupon.iconType == 1
                    ? ResUtils2.drawableId("m4399_ope_coupon_shape_icon_available_exclusive")
                    : ResUtils2.drawableId("m4399_ope_coupon_shape_icon_available_vip");

            tag.setBackgroundResource(background);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        return view == obj;
    }

    static class Coupon {
        private final String name;
        private final String description;
        private final int quota;
        private final int iconType; // 0: no tag, 1: exclusive, otherwise vip
        private final String iconTitle;

        /**
         * The opt getters use defaults for missing keys, "" for strings and 0 for numbers, so a
         * coupon without icon_type shows no tag.
         */
        public Coupon(JSONObject obj) {
            name = obj.optString("name");
            quota = obj.optInt("quota");
            description = obj.optString("desc");
            iconType = obj.optInt("icon_type");
            iconTitle = obj.optString("icon_title");
        }
    }
}
