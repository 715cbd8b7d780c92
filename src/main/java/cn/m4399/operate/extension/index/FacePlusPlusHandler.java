/*
 * Runs a player's face check as three asynchronous steps: a token request, the liveness detector
 * on that token, and a verify request that sends the detector's data back with the same token and
 * state. Each step starts only inside the previous step's callback, so the order is fixed by the
 * nesting. The first step that fails ends the chain with one FAILED call to the listener, and a
 * completed chain makes exactly one call.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;

import cn.m4399.operate.AbstractRequestHandler;
import cn.m4399.operate.Callback;
import cn.m4399.operate.PayListener;
import cn.m4399.operate.provider.OperateCode;
import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.result.ApiResult;
import facesdk.LivenessDetector;
import net.Request;

/**
 * The face SDK's wrapper for the user centre's face verification: the server gives a token, the
 * SDK's liveness check runs with it, and the server judges the check's data. The listener hears
 * SUCCESS, or FAILED with the reason.
 */
public abstract class FacePlusPlusHandler {

    public static void realVerify(final Activity activity, final PayListener listener) {
        // The state is read once here, so both requests carry the same value even if the stored
        // player changes while the detector runs.
        final String state = ProviderRegistry.getInstance().getUserModel().state;
        Request.post().url("https://m.4399api.com/openapiv2/faceDetect-token.html")
                .setBodyParams(ProviderRegistry.getInstance().getSdkInfo().with("state", state))
                .enqueueAs(AbstractRequestHandler.class, new Callback() {
                    @Override
                    public void onResult(ApiResult result) {
                        // Both the success flag and a code of 200 are needed. For example, a
                        // successful reply with code 500 still fails, passing on the server's
                        // message.
                        if (!result.isSuccess() || result.getCode() != 200) {
                            listener.onResult(OperateCode.FAILED, result.getMessage());
                            return;
                        }
                        // The same token is sent again with the verify request, so the server's
                        // verdict refers to this detection.
                        final String token = ((AbstractRequestHandler) result.getData()).result.optString("token");
                        LivenessDetector.detect(activity, token, new LivenessDetector.Listener() {
                            @Override
                            public void onFinish(int code, String message, String data) {
                                // Any code other than PASSED stops here with the detector's own
                                // message, and the verify request is never sent.
                                if (code != LivenessDetector.PASSED) {
                                    listener.onResult(OperateCode.FAILED, message);
                                    return;
                                }
                                Request.post().url("https://m.4399api.com/openapiv2/faceDetect-verify.html")
                                        .setBodyParams(ProviderRegistry.getInstance().getSdkInfo().with("state", state)
                                                .with("token", token).with("data", data))
                                        .enqueueAs(AbstractRequestHandler.class, new Callback() {
                                            @Override
                                            public void onResult(ApiResult verdict) {
                                                // SUCCESS only when the verdict reply both succeeded
                                                // and carries code 200; the server's message goes to
                                                // the listener either way.
                                                listener.onResult(verdict.isSuccess() && verdict.getCode() == 200
                                                        ? OperateCode.SUCCESS : OperateCode.FAILED, verdict.getMessage());
                                            }
                                        });
                            }
                        });
                    }
                });
    }
}
