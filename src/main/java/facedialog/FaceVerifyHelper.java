/*
 * Asks the face-detect endpoint for the dialog to show for a status and turns the answer into a
 * FaceVerifyInfo. startVerify adds the user state, key and type to the SDK info and posts them. On
 * success it starts from the defaults for the key's FaceStatus, overwrites them with the server
 * JSON and passes the result to the callback. On failure it shows a warning whose single button
 * exits the process, and the callback is not called. In both cases the given dialog is then
 * dismissed.
 */
package facedialog;

import android.content.DialogInterface;

import cn.m4399.operate.AbstractRequestHandler;
import cn.m4399.operate.AppUtils2;
import cn.m4399.operate.Callback;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.app.MessageDialog;
import cn.m4399.operate.result.ApiResult;
import net.Request;

import java.util.Map;

/** 认证工具类。 */
public abstract class FaceVerifyHelper {

    /**
     * 启动认证。
     *
     * @param dialog 请求完成后关闭的对话框
     * @param key 认证状态，取 {@link FaceStatus} 的名称
     * @param type 作为 type 参数提交
     * @param callback 成功时收到状态对话框的 {@link FaceVerifyInfo}
     */
    public static void startVerify(
            final DialogInterface dialog, String key, final String type, final Callback callback) {
        // The same map returned by getSdkInfo receives the extra request fields.
        Map<String, String> params = ProviderRegistry.getInstance().getSdkInfo();

        params.put("state", ProviderRegistry.getInstance().getUserModel().state);
        params.put("key", key);
        params.put("type", type);

        Request.post()
                .url("https://m.4399api.com/openapiv2/faceDetect-index.html")
                .setBodyParams(params)
                .enqueueAs(
                        AbstractRequestHandler.class,
                        new Callback() {
                            @Override
                            public void onResult(ApiResult result) {

                                // valueOf requires key to be exactly maintain, success, fail or
                                // limit; any other value throws an IllegalArgumentException here,
                                // inside the response callback, after the request has finished.
                                FaceVerifyInfo info = new FaceVerifyInfo(
                                        FaceStatus.valueOf(key).getCode(), FaceStatus.valueOf(key).getMessage());

                                if (result.isSuccess()) {
                                    // 获取实时认证信息成功: the server's dialog for the status
                                    info.parse(((AbstractRequestHandler) result.getData()).result);
                                    // The parsed FaceVerifyInfo travels as the data of the new
                                    // ApiResult.
                                    callback.onResult(new ApiResult(result, info));
                                } else {
                                    // 获取认证信息失败
                                    new MessageDialog(
                                            ProviderRegistry.getInstance().getActivity(),
                                            new BaseDialog.BaseDialogBuilder()
                                                    .setTitleRes(ResUtils2.getStringId("m4399_ope_warning"))
                                                    .setPositiveButtonRes(
                                                            ResUtils2.getStringId("m4399_ope_quit_game"),
                                                            new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    AppUtils2.exitProcess(
                                                                            ProviderRegistry.getInstance().getActivity());
                                                                }
                                                            }),
                                            ResUtils2.getStringId("m4399_ope_anti_error"))
                                            .show();
                                }
                                // Runs after either branch, so the calling dialog closes whether
                                // or not the request succeeded.
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                            }
                        });
    }

    /**
     * Each constant's value string is the same as its name.
     */
    public enum ScenarioType {
        login("login"),
        play("play"),
        pay("pay"),
        setting("setting");

        public final String value;

        ScenarioType(String value) {
            this.value = value;
        }
    }

    /**
     * Numeric codes run from 0 (maintain) to 3 (limit). FaceVerifyInfo's default of 4 matches none
     * of them.
     */
    public enum FaceStatus {
        maintain("maintain") {
            @Override
            public int getCode() {
                return 0;
            }

            @Override
            public String getMessage() {
                return ResUtils2.getString(ResUtils2.getStringId("m4399_ope_fv_status_maintain"));
            }
        },
        success("success") {
            @Override
            public int getCode() {
                return 1;
            }

            @Override
            public String getMessage() {
                return ResUtils2.getString(ResUtils2.getStringId("m4399_ope_fv_status_success"));
            }
        },
        fail("fail") {
            @Override
            public int getCode() {
                return 2;
            }

            @Override
            public String getMessage() {
                return ResUtils2.getString(ResUtils2.getStringId("m4399_ope_fv_status_fail"));
            }
        },
        limit("limit") {
            @Override
            public int getCode() {
                return 3;
            }

            @Override
            public String getMessage() {
                return ResUtils2.getString(ResUtils2.getStringId("m4399_ope_fv_status_limit"));
            }
        };

        /**
         * This field holds the same text as the constant's name; the numeric code comes from
         * getCode.
         */
        final String code;

        FaceStatus(String code) {
            this.code = code;
        }

        public abstract String getMessage();

        public abstract int getCode();
    }
}
