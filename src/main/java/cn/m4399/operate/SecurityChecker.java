package cn.m4399.operate;

import java.util.Map;

import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.result.ApiResult;
import net.Request;

/**
 * Checks the player's session for the page that is opening. The callback hears only of trouble: a
 * check that failed, or a session the server refuses (with its code, as a success); a sound
 * session is not reported.
 */
public abstract class SecurityChecker {

    public static void listen(final Callback callback) {
        UserModel user = ProviderRegistry.getInstance().getUserModel();
        Map<String, String> params = ProviderRegistry.getInstance().userParams(user.uid);
        // The session's state goes with the uid params, so the server can judge this session.
        params.put("state", user.state);
        Request.post().url("https://m.sdkapi.example/openapiv2/oauth-session.html").setBodyParams(params)
                .enqueueAs(AbstractRequestHandler.class, new Callback() {
                    @Override
                    public void onResult(ApiResult result) {
                        // Only a failed request or a code other than 200 reaches the callback. A
                        // refusal keeps its success flag and carries the server's code and
                        // message.
                        if (!result.isSuccess() || result.getCode() != 200) {
                            callback.onResult(new ApiResult(result.getCode(), result.isSuccess(), result.getMessage()));
                        }
                    }
                });
    }
}
