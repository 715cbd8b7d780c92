package cn.m4399.operate;

import cn.m4399.operate.coupon.CouponInfo;
import cn.m4399.operate.provider.OperateCode;
import cn.m4399.operate.result.ApiResult;

import net.Request;

import org.json.JSONObject;

/**
 * A payment's order as the pay server answers for it: its number, whether it is paid, the texts
 * its pages show, and the recharge coupon it counts toward.
 */
public class OrderInfo implements JsonParsable {
    /**
     * Empty until parse, so a query before parse sends an empty porder.
     */
    String orderNo = "";
    boolean paid;
    private String detailText = "";
    private String tipText = "";
    private CouponInfo coupon;

    @Override
    public boolean isSuccess(int status, JSONObject json) {
        // Success is a JSON code of 200, whatever the HTTP status.
        return json.optInt("code") == 200;
    }

    @Override
    public void parse(JSONObject json) {
        orderNo = json.optString("porder");
        // Only upstat 1 counts as paid; a missing key reads as 0, unpaid.
        paid = json.optInt("upstat") == 1;
        detailText = json.optString("detail");
        tipText = json.optString("tips");
        coupon = CouponInfo.from(json.optJSONObject("coupon"));
    }

    public String getDetailText() {
        return detailText;
    }

    public String getTipText() {
        return tipText;
    }

    /**
     * Asks the pay server for the order's state. A paid order ends a payment still processing as
     * paid. The callback gets 0 when the server answered, else the request's failure.
     */
    public void query(final Callback callback) {
        Request.get().url(SignUtils.apiUrl)
                .addHeader("ac", "display")
                .addHeader("porder", orderNo)
                .enqueueAs(OrderInfo.class, new Callback() {
                    @Override
                    public void onResult(ApiResult result) {
                        if (!result.isSuccess()) {
                            callback.onResult(result);
                            return;
                        }
                        // The answer is a fresh OrderInfo. Only its state is copied here; orderNo
                        // stays as it was.
                        OrderInfo answer = (OrderInfo) result.getData();
                        paid = answer.paid;
                        detailText = answer.detailText;
                        tipText = answer.tipText;
                        PayManager manager = PayManager.getInstance();
                        // Only a payment that is still processing for this very order turns to
                        // success. A finished payment, or another order's, is left alone.
                        if (paid && manager.getOrderInfo() == OrderInfo.this
                                && manager.getPayResult().code == OperateCode.PROCESSING) {
                            manager.getPayStatus().coupon = answer.coupon;
                            manager.setPayResult(new PayResult(OperateCode.SUCCESS).withMessage(detailText));
                        }
                        // The callback gets success even when the order is unpaid; read paid from
                        // this object.
                        callback.onResult(new ApiResult(OperateCode.SUCCESS, true, result.message()));
                    }
                });
    }
}
