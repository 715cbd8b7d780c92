/*
 * Posts a label key, together with the SDK info parameters, to a captcha label endpoint and passes
 * the response's title text to the callback. The callback runs only when the request succeeds with
 * code 200. On any other result it is never called.
 */
package cn.m4399.operate.account.verify;

import cn.m4399.operate.result.ApiResult;

import cn.m4399.operate.AbstractRequestHandler;
import cn.m4399.operate.Callback;
import cn.m4399.operate.provider.ProviderRegistry;

import net.Request;

public abstract class LabelIndexLoader {
    static void requestLabelIndex(String key, Callback callback) {
        Request.post().url("https://m.captcha-api.example/openapiv2/label-index.html")
                .setBodyParams(ProviderRegistry.getInstance().getSdkInfo().with("key", key))
                .enqueueAs(AbstractRequestHandler.class, new Callback() {
                    @Override
                    public void onResult(ApiResult result) {
                        // The response data is read as an AbstractRequestHandler whose result JSON
                        // supplies the title. A missing title still reaches the callback as
                        // optString's default.
                        if (result.isSuccess() && result.code() == 200) {
                            ApiResult success = ApiResult.SUCCESS;
                            // The label's text (its title) is what the callback gets.
                            callback.onResult(new ApiResult(success, ((AbstractRequestHandler) result.data()).result.optString("title")));
                        }
                    }
                });
    }
}
