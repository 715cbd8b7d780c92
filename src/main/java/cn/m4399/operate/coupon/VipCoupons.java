/*
 * Fetches new VIP coupons for the signed-in user and, on success, shows them in a cancelable
 * dialog that pages through them. The request carries the SDK info plus the user state, the game
 * key and a string stored under a per-user Prefs key. The response is judged by its JSON code and
 * parsed into a coupon array for VipCouponPagerAdapter. VipCouponTracker.onClosed runs both when
 * the request fails and when the dialog is dismissed, so the tracker hears of either outcome.
 */
package cn.m4399.operate.coupon;

import android.app.Activity;

import androidx.viewpager.widget.ViewPager;

import cn.m4399.operate.result.ApiResult;

import cn.m4399.operate.DeviceInfo;
import cn.m4399.operate.JsonParsable;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.Stats;
import cn.m4399.operate.VipCouponTracker;
import cn.m4399.operate.Callback;
import cn.m4399.operate.component.MaxHeightScrollView;
import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.support.app.BaseDialog;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import net.Request;

/**
 * Requests the new VIP coupons and shows them in a dialog.
 */
public abstract class VipCoupons {

    /**
     * Prefs key for the stored connects string, one per uid, so users on the same device keep
     * separate values.
     */
    public static String couponsKey() {
        return "key_vip_coupon_connects_" + ProviderRegistry.getInstance().getUserModel().uid;
    }

    public static void showVipCoupons() {
        // The SDK info map is extended in place with the request's fields before it is posted.
        HashMap params = ProviderRegistry.getInstance().getSdkInfo();
        params.put("state", ProviderRegistry.getInstance().getUserModel().state);
        params.put("game_key", DeviceInfo.getInstance().getConfig().getGameKey());
        // Sends "" when nothing has been stored for this user yet.
        params.put("connects", Prefs.getString(couponsKey(), ""));

        Request.post()
                .url("https://sdk-api.example/openapiv2/gbcoupon-vipNew.html")
                .setBodyParams(params)
                .enqueueAs(CouponResponse.class, new Callback() {

                    @Override
                    public void onResult(ApiResult result) {
                        // Failure covers any response whose JSON code is not 200, as decided by
                        // CouponResponse.isSuccess.
                        if (result.isSuccess()) {
                            Activity activity = ProviderRegistry.getInstance().getActivity();
                            new VipCouponDialog(activity, (CouponResponse) result.getData()).show();
                        } else {
                            VipCouponTracker.onClosed();
                        }
                    }
                });
    }

    private static class CouponResponse implements JsonParsable {
        JSONArray coupons;

        @Override
        public boolean isSuccess(int status, JSONObject json) {
            // Success depends only on the body's "code" field being 200; the HTTP status argument
            // is not used.
            return json.optInt("code") == 200;
        }

        @Override
        public void parse(JSONObject json) {
            // Left null when the key is missing; the adapter then shows no pages.
            coupons = json.optJSONArray("coupons");
        }
    }

    private static class VipCouponDialog extends BaseDialog {
        private final CouponResponse rsp;

        private VipCouponDialog(Activity activity, CouponResponse rsp) {
            super(activity, new BaseDialog.BaseDialogBuilder()
                    .setLayoutRes(ResUtils2.getLayout("m4399_ope_vip_coupon_new_dialog"))
                    .setWidthRes(ResUtils2.getDimen("m4399_operate_vip_new_dialog_width"))
                    .setThemeRes(ResUtils2.getStyle("m4399.Operate.Theme.Dialog.Content.Translucent")));
            setOwnerActivity(activity);
            this.rsp = rsp;
        }

        @Override
        public void dismiss() {
            super.dismiss();
            // Runs after super, so the tracker is told once the dialog has gone, whether by back,
            // an outside tap or an explicit dismiss.
            VipCouponTracker.onClosed();
        }

        @Override
        protected void initViews() {
            // Back or a tap outside closes the coupons.
            setCancelable(true);
            setCanceledOnTouchOutside(true);
        }

        @Override
        protected void initData() {
            // Records stats event 161 each time the dialog binds its data.
            Stats.track(161);

            MaxHeightScrollView scrlView = findViewById(ResUtils2.getId("m4399_ope_id_dialog_max_scroll"));
            // Caps the scroll area's height so a long list scrolls inside the dialog instead of
            // growing it.
            scrlView.setMaxHeight(ResUtils2.getDimen("m4399_operate_dialog_max_height"));

            ViewPager viewPager = findViewById(ResUtils2.getId("m4399_ope_vip_coupon_new_viewPager"));
            viewPager.setAdapter(new VipCouponPagerAdapter(rsp.coupons));
        }
    }
}
