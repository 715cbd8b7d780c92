package cn.m4399.operate;

import org.json.JSONObject;

import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.result.ApiResult;
import net.Request;

/**
 * Asks the server whether the player must verify the account (bind a phone) before using
 * coupons. A success carries the guide to show, as a JSONObject: title, content, button and the
 * phone page's url, closable.
 */
public class CouponVerifier implements JsonParsable {
    private JSONObject guide;

    public void verify(final Callback callback) {
        UserModel user = ProviderRegistry.getInstance().getUserModel();
        Request.post()
                .url("https://m.sdkapi.example/openapiv2/coupon-verify.html")
                .setBodyParams(ProviderRegistry.getInstance().getSdkInfo().with("uid", user.uid).with("state", user.state))
                .enqueueAs(CouponVerifier.class, new Callback() {
                    @Override
                    public void onResult(ApiResult result) {
                        // On success the callback's data is the whole response JSON, not the
                        // CouponVerifier.
                        callback.onResult(result.isSuccess()
                                ? new ApiResult(result, ((CouponVerifier) result.getData()).guide)
                                : result);
                    }
                });
    }

    @Override
    public boolean isSuccess(int status, JSONObject json) {
        // A code of 200 without a result object still counts as failure, so every success has a
        // guide.
        return json.optInt("code") == 200 && json.optJSONObject("result") != null;
    }

    @Override
    public void parse(JSONObject json) {
        // Keeps the whole body, result included.
        guide = json;
    }
}
