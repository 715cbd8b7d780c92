package cn.m4399.operate.main.comment;

import cn.m4399.operate.Callback;
import cn.m4399.operate.provider.AppActiveTimer;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.provider.ProviderRegistry;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import cn.m4399.operate.result.ApiResult;
import net.Request;
import net.Response;

import org.json.JSONObject;

/**
 * Asks the server whether the user commented, and stops its timer when the user changes.
 */
public class CommentChecker implements Observer {
    private AppActiveTimer activeTimer;
    private AppActiveTimer.ThresholdTask checkTask;

    public void launch() {
        ProviderRegistry.getInstance().getLegacyConfig();
        throw null;
    }

    void checkComment(final Callback callback) {
        Map params = ProviderRegistry.getInstance().getSdkInfo();
        params.put("state", ProviderRegistry.getInstance().getUserModel().state);

        Request.post()
                .url("https://m.api.example/openapiv2/comment-check.html")
                .setBodyParams(params)
                .enqueue(new Callback() {
                    @Override
                    public void onResult(ApiResult result) {
                        if (result.isSuccess()) {
                            // A missing "code" or "message" becomes 0 or an empty string, and a
                            // missing "result" becomes false.
                            JSONObject json = ((Response) result.getData()).getJson();

                            int code = json.optInt("code");
                            boolean finish = json.optBoolean("result");
                            String message = json.optString("message");

                            callback.onResult(new ApiResult(code, finish, message));
                        } else {
                            callback.onResult(ApiResult.FAILURE);
                        }
                    }
                });

    }

    /**
     * Safe to call twice: the timer is only touched while both fields are set, then both are
     * cleared.
     */
    void detach() {
        ProviderRegistry.getInstance().unregisterObserver(this);

        if (activeTimer != null && checkTask != null) {
            activeTimer.stop();
            activeTimer.removeTickListener(checkTask);

            activeTimer = null;
            checkTask = null;
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        // Any UserModel notification, such as a login change, ends this checker.
        if (arg instanceof UserModel) {
            detach();
        }
    }
}
