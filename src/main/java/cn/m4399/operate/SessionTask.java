package cn.m4399.operate;

import android.app.Activity;

import org.json.JSONObject;

import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.result.ApiResult;
import net.Request;

/**
 * The login's session check: asks the server whether the player's session (its state) is on,
 * with the login's loading over the activity. A session that is on leaves the loading for the
 * login to close as it completes; any other answer closes it.
 */
class SessionTask {
    private final Activity activity;
    private Callback callback;
    private boolean started;

    SessionTask(Activity activity, Callback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    void setCallback(Callback callback) {
        // The request's callback reads this field only when the answer comes, so a swap made
        // before then takes effect.
        this.callback = callback;
    }

    /** Starts the check once; a later call while it runs leaves it running. */
    void start() {
        // Any later call returns at once, even after the check has finished. Started is never
        // reset, so each task sends one request at most.
        if (started) {
            return;
        }
        started = true;
        // Shown before the request is sent. This class dismisses it only on failure.
        ProviderRegistry.getInstance().loginUi().show(activity);
        UserModel user = ProviderRegistry.getInstance().currentUser();
        Request.post()
                .url("https://m.sdkapi.example/openapiv2/oauth-session.html")
                .setBodyParams(ProviderRegistry.getInstance().getSdkInfo().with("uid", user.uid).with("state", user.state))
                .enqueueAs(Session.class, new Callback() {
                    @Override
                    public void onResult(ApiResult result) {
                        // On failure the loading closes here. On success it stays open for the
                        // login to close.
                        if (!result.isSuccess()) {
                            ProviderRegistry.getInstance().loginUi().dismiss();
                            callback.onResult(result);
                        } else {
                            // The success result carries the parsed player as its data.
                            callback.onResult(new ApiResult(result, ((Session) result.getData()).user));
                        }
                    }
                });
    }

    /** The server's answer: the player of the live session. */
    static class Session implements JsonParsable {
        final UserModel user = new UserModel();

        @Override
        public boolean isSuccess(int status, JSONObject json) {
            // Success means the body's code is 200, whatever the HTTP status was.
            return json.optInt("code") == 200;
        }

        @Override
        public void parse(JSONObject json) {
            user.parse(json);
        }
    }
}
