/*
 * Asks the server whether the current user is an adult, sending SDK info plus the user state, and
 * stores the answer in a static flag where code 200 means adult. The caller always gets a SUCCESS
 * result carrying the flag, so a failed request passes on the last stored value, which is false
 * before any success.
 */
package cn.m4399.operate;

import java.util.HashMap;

import cn.m4399.operate.result.ApiResult;
import cn.m4399.operate.provider.ProviderRegistry;
import net.Request;

public abstract class AdultVerifier {
    private static boolean isAdult;

    public static void checkAdultStatus(final Callback callback) {
        HashMap<String, String> params = ProviderRegistry.getInstance().getSdkInfo();
        params.put("state", ProviderRegistry.getInstance().getUserModel().state);

        Request.get().url("https://m.gameapi.example/openapiv2/oauth-isAdult.html").setBodyParams(params).enqueueAs(
            AbstractRequestHandler.class, new Callback() {
                @Override
                public void onResult(ApiResult result) {
                    if (result.isSuccess()) {
                        isAdult = result.getCode() == 200;
                    }
                    callback.onResult(new ApiResult(ApiResult.SUCCESS, isAdult));
                }
            });
    }
}
