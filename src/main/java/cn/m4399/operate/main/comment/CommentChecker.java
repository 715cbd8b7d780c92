/*
 * Schedules a one-time comment prompt. launch() starts an AppActiveTimer ticking every 60 seconds
 * with a threshold task. Once the counted foreground time reaches ACTIVE_SECONDS, the timer is
 * detached and the server is asked whether the player has commented. A reply with code 200 and a
 * false result shows a dialog whose confirm button stores a pending callback on the registry and
 * opens CommentFragment. The checker also observes the registry and stops counting when it is
 * notified with a UserModel.
 */
package cn.m4399.operate.main.comment;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.AppUtils;
import cn.m4399.operate.Callback;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.app.MessageDialog;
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

public class CommentChecker implements Observer {
    /**
     * Timer and task of the current launch; both are null once detached.
     */
    private AppActiveTimer activeTimer;
    private AppActiveTimer.ThresholdTask checkTask;

    /** The foreground time, in seconds, after which the player is asked for a comment. */
    static final long ACTIVE_SECONDS = 10 * 60;

    /**
     * Asks the player for a comment once the game has been in the foreground long enough, unless
     * the server says the player commented already; a launch again starts the count again.
     */
    public void launch() {
        ProviderRegistry.getInstance().getLegacyConfig();
        // Drops any earlier timer and observer registration, so repeated launches never run two
        // counts.
        detach();
        ProviderRegistry.getInstance().registerObserver(this);
        // A foreground tick adds 60 seconds and a foreground switch adds 30. With ACTIVE_SECONDS
        // at 600, the threshold is met at the earliest on the tenth foreground tick.
        activeTimer = new AppActiveTimer(60);
        checkTask = new AppActiveTimer.ThresholdTask(ACTIVE_SECONDS) {
            @Override
            public void onTick(boolean isActive, long activeTime, long timestamp, long periodDuration) {
                // threshold is ACTIVE_SECONDS; activeTime is the timer's accumulated foreground
                // seconds.
                if (activeTime >= threshold) {
                    // Detached before the request so later ticks cannot send another check.
                    detach();
                    checkComment(new Callback() {
                        @Override
                        public void onResult(ApiResult result) {
                            // The server answered that this player hasn't commented yet.
                            if (!result.isSuccess() && result.getCode() == 200) {
                                prompt(result.getMessage());
                            }
                        }
                    });
                }
            }
        };
        activeTimer.addTickListener(checkTask);
        activeTimer.start();
    }

    /** The server's message, with a button that opens the game's page in the game box to comment. */
    private void prompt(String message) {
        // Uses the registry's current activity, and the prompt is dropped if that activity is no
        // longer alive.
        final Activity activity = ProviderRegistry.getInstance().getActivity();
        if (!AppUtils.isActivityAlive(activity)) {
            return;
        }
        BaseDialog.BaseDialogBuilder builder = new BaseDialog.BaseDialogBuilder()
                .setTitleRes(ResUtils2.stringId("m4399_ope_comment_title"))
                .setNegativeButtonRes(ResUtils2.stringId("m4399_action_cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButtonRes(ResUtils2.stringId("m4399_ope_comment_go"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Must be set before CommentFragment starts, since that fragment reports
                        // only through the registry's pendingCallback.
                        ProviderRegistry.getInstance().pendingCallback = new Callback() {
                            @Override
                            public void onResult(ApiResult result) {
                                if (result.isSuccess()) {
                                    ToastUtils.show(ResUtils2.getString("m4399_ope_comment_thanks"));
                                }
                            }
                        };
                        AbsActivity.newLauncher(activity, OperateActivity.class)
                                .setEntryFragment(CommentFragment.class).start();
                    }
                });
        new MessageDialog(activity, builder, message).show();
    }

    /**
     * Posts the SDK info with the user state and turns the reply body's code, result flag and
     * message into a new ApiResult. A failed request yields ApiResult.FAILURE instead.
     */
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
                            JSONObject json = ((Response) result.getData()).getJson();

                            int code = json.optInt("code");
                            boolean finish = json.optBoolean("result");
                            String message = json.optString("message");

                            // The server's result boolean is passed as the success flag, so 'not
                            // commented' arrives as a failed result with code 200.
                            callback.onResult(new ApiResult(code, finish, message));
                        } else {
                            callback.onResult(ApiResult.FAILURE);
                        }
                    }
                });

    }

    /**
     * Can run repeatedly: once the timer is torn down, the null check skips that part.
     */
    void detach() {
        ProviderRegistry.getInstance().unregisterObserver(this);

        if (activeTimer != null && checkTask != null) {
            // Cancels the scheduled ticks before removing the task.
            activeTimer.stop();
            activeTimer.removeTickListener(checkTask);

            activeTimer = null;
            checkTask = null;
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        // Only UserModel arguments stop the count; other notifications are ignored.
        if (arg instanceof UserModel) {
            detach();
        }
    }
}
