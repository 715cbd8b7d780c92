/*
 * Fetches a config once and keeps it in a static field. The first loadConfig posts the SDK info
 * with a fixed key. On success it caches the parsed JSON and hands it to the callback, and later
 * calls answer from the cache at once.
 */
package cn.m4399.operate;

import java.util.Map;

import org.json.JSONObject;

import cn.m4399.operate.provider.ProviderRegistry;
import net.Request;
import cn.m4399.operate.result.ApiResult;

public abstract class SdkEnterConfigLoader
{
    /**
     * Null means not yet loaded; it is shared by all callers.
     */
    static JSONObject cachedConfig;

    public static void loadConfig(final Callback callback)
    {
        if(cachedConfig != null){
            // Answers in the caller's thread, before returning, with no request sent.
            callback.onResult(new ApiResult(ApiResult.SUCCESS, cachedConfig));
            return;
        }

        Map<String, String> params = ProviderRegistry.getInstance().getSdkInfo();
        params.put("key", "sdk_enter_default");
        Request.post()
           .url("https://sdk-api.example/openapiv2/label-index.html")
           .setBodyParams(params)
           .enqueueAs(LabelConfig.class, new Callback() {
               @Override
               public void onResult(ApiResult result) {
                   // A failure is handed on as it came and leaves the cache unset.
                   if(result.isSuccess()){
                       cachedConfig = LabelConfig.configOf((LabelConfig) result.getData());
                       callback.onResult(new ApiResult(ApiResult.SUCCESS, cachedConfig));
                   } else {
                       callback.onResult(result);
                   }
               }

           });
    }

    /** The label's config: the reply's result. */
    private static class LabelConfig implements JsonParsable
    {
        JSONObject config;

        static JSONObject configOf(LabelConfig labelConfig)
        {
            return labelConfig.config;
        }

        @Override
        public boolean isSuccess(int status, JSONObject json)
        {
            // Succeeds only for code 200 with an object under "result".
            return json.optInt("code") == 200 && json.optJSONObject("result") != null;
        }

        @Override
        public void parse(JSONObject json)
        {
            // Keeps the JSON it is given as it is.
            config = json;
        }
    }

}
