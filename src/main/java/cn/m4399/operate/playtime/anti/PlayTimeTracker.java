/*
 * Sends heartbeat requests that report the user, the game key and the controller's play time, then
 * reacts to the answer. startHeartbeat is the periodic path (token header, no callback) and
 * sendHeartbeat the immediate one (empty token, caller's callback). Both go through
 * requestHeartbeat, which registers activity lifecycle callbacks once, so that returning to the
 * game screen sends a heartbeat for non-adult users. handleResult shows a HeartbeatDialog for
 * limiting answers and counts failed requests, lengthening period after too many. The controller
 * reads period, paused and dialogShowing to gate its counting.
 */
package cn.m4399.operate.playtime.anti;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.result.ApiResult;

import cn.m4399.operate.AbstractRequestHandler;
import cn.m4399.operate.AdultVerifier;
import cn.m4399.operate.AppUtils2;
import cn.m4399.operate.Callback;
import cn.m4399.operate.DeviceInfo;
import cn.m4399.operate.LifecycleAdapter;
import cn.m4399.operate.OperateConfig2;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.app.MessageDialog;
import net.Request;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 心跳数据上报
 */
public class PlayTimeTracker {

  private UserModel user;
  private String token;
  private OperateConfig2 session;
  private boolean started;
  private boolean withToken;
  private long startTime;
  private HeartbeatDialog dialog;
  /**
   * Heartbeat interval in seconds, compared with the controller's tick; a config value of 5
   * minutes gives 300.
   */
  int period;

  /**
   * While paused or dialogShowing is set, the controller stops counting and the lifecycle path
   * sends no heartbeat.
   */
  boolean paused;
  boolean dialogShowing;
  /**
   * Counts failures in a row; any of the quiet result codes resets it to 0.
   */
  private int retryCount;

  private Callback callback;
  private AntiListener controller;
  private LifecycleAdapter lifecycleCallbacks;

  // === 最近一次进入 onPause 的 Activity 类名 ===
  private String lastActivity;
  private String errorKey;

  PlayTimeTracker(AntiListener c) {
    controller = c;

    session = provider().getLegacyConfig();
    startTime = -1;
    period = session.getPlayTimePeriod() * 60;
  }

  /**
   * Without device config no request goes out: errorKey is set, and notifyResult answers from the
   * adult check instead.
   */
  private void requestHeartbeat(final UserModel user, final boolean withToken, final boolean locked,
                                final boolean selfTrigger, final Callback callback) {
    OperateConfig2 config = DeviceInfo.getInstance().getConfig();
    if (config == null) {
      errorKey = "fcm.error.config";
      this.callback = callback;
      notifyResult(selfTrigger, locked, ResUtils2.stringId("m4399_ope_request_error"));
      return;
    }
    registerLifecycle(callback);

    // === 通知心跳锁定状态 ===
    controller.setDialogVisible(locked);

    this.user = user;
    this.withToken = withToken;
    this.callback = callback;

    Request.get()
        .url("https://apps.game-platform.example/online/heartbeat")
        .addHeader("token", withToken ? this.token : "")
        .addHeader("gid", config.getGameKey())
        .addHeader("uid", this.user.uid)
        .addHeader("duration", "" + controller.getPlayTime())
        .addHeader("version", "2")
        .addHeader("sdk_version", ProviderRegistry.getSdkVersion())
        .enqueueAs(provider().getLegacyConfig().playTimeHeartbeat(), new Callback() {
          @Override
          public void onResult(ApiResult result) {
            // Result handling runs before the caller's callback, so the dialog state is already
            // current when the caller sees the result.
            handleResult(selfTrigger, locked, result);
            if (callback != null)
              callback.onResult(result);
          }
        });
  }

  /**
   * The callback of the first registering request is captured here and reused by every later
   * lifecycle heartbeat until the callbacks are unregistered.
   */
  private void registerLifecycle(Callback callback) {
    // 防止重复注册引发多次校验
    if (lifecycleCallbacks != null) return;

    provider().getActivity()
        .getApplication()
        .registerActivityLifecycleCallbacks(
            lifecycleCallbacks = new LifecycleAdapter() {

              @Override
              public void onActivityDestroyed(Activity activity) {
                super.onActivityDestroyed(activity);
                // Destroying an activity of the game activity's class unregisters these callbacks,
                // so the next request registers them again.
                if (activity.getClass().getName().equals(provider().getActivity().getClass().getName())) {
                  activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
                  lifecycleCallbacks = null;
                }
              }

              @Override
              public void onActivityPaused(Activity activity) {
                super.onActivityPaused(activity);
                lastActivity = activity.getClass().getName();
              }

              @Override
              public void onActivityStarted(Activity activity) {
                super.onActivityStarted(activity);
                String actName = activity.getClass().getName();
                // The started activity must be the game activity's class and also the last one
                // paused. After a trip to the home screen the game screen paused and then
                // restarts, so it matches. Coming back from another activity of the app, that
                // other activity was the last paused, so nothing is sent.
                if (actName.equals(provider().getActivity().getClass().getName())
                    && actName.equals(lastActivity)
                    && provider().getUserModel().isValid()
                    && !paused
                    && !dialogShowing) {
                  AdultVerifier.checkAdultStatus(new Callback() {
                    @Override
                    public void onResult(ApiResult result) {
                      boolean isAdultUser = (Boolean) result.getData();
                      // 不是成人则发送心跳
                      if (!isAdultUser) {
                        sendHeartbeat(provider().getUserModel(), true,
                            true, callback);
                      }
                    }
                  });
                }
              }
            });
  }

  /**
   * Once the config's retry limit is reached, period becomes 1800 seconds and stays so until the
   * controller builds a new tracker.
   */
  private void onHeartbeatError(boolean selfTrigger, boolean locked) {
    retryCount++;
    // 重试达到上限, 改为 30 分钟检测一次
    if (provider().getLegacyConfig().isPlayTimeRetryUpper(retryCount)) {
      period = 30 * 60;
    }
  }

  /**
   * Adult users get a success result with code 200. Others get code 3 carrying the given code, and
   * that result also goes through handleResult's default branch.
   */
  private void notifyResult(boolean selfTrigger, boolean locked, final int code) {
    AdultVerifier.checkAdultStatus(new Callback() {
      @Override
      public void onResult(ApiResult result) {
        boolean pass = (Boolean) result.getData();

        if (pass) {
          if (PlayTimeTracker.this.callback != null)
            PlayTimeTracker.this.callback
                .onResult(new ApiResult(200, true, "success", new AbstractRequestHandler()));
        } else {
          ApiResult result2 = new ApiResult(3, false, code);
          if (PlayTimeTracker.this.callback != null)
            PlayTimeTracker.this.callback
                .onResult(result2);
          handleResult(selfTrigger, locked, result2);
        }
      }
    });
  }

  /**
   * Dismissing the previous dialog first keeps at most one HeartbeatDialog open.
   */
  private void handleResult(boolean selfTrigger, boolean locked, ApiResult result) {
    if (dialog != null) {
      dialog.dismiss();
      dialog = null;
      dialogShowing = false;
    }

    switch (result.getCode()) {
      case 100:
      case 200:
      case 201:
      case 202:
      case 203:
        // 这些状态码不做提示，重置重试次数
        retryCount = 0;
        break;
      default:
        // 服务端的其他答复为防沉迷限制：弹窗提示并停止计时；请求失败则重试
        if (result.isSuccess()) {
          dialog = new HeartbeatDialog(provider().getActivity(), result.getMessage());
          dialog.show();
          dialogShowing = true;
        } else {
          onHeartbeatError(selfTrigger, locked);
        }
        break;
    }
  }

  private ProviderRegistry provider() {
    return ProviderRegistry.getInstance();
  }

  /**
   * 持续向服务端发送心跳包
   */
  void startHeartbeat() {
    requestHeartbeat(provider().getUserModel(), true, false, false, null);
  }

  /**
   * 立即向服务端发送心跳包
   */
  void sendHeartbeat(final UserModel user, final boolean locked, boolean selfTrigger,
                     final Callback callback) {
    requestHeartbeat(user, false, locked, selfTrigger, callback);
  }

  /**
   * Unregistering here lets the next request register lifecycle callbacks anew; period and
   * retryCount are kept.
   */
  void reset() {
    if (dialog != null) {
      dialog.dismiss();
      dialog = null;
    }
    if (lifecycleCallbacks != null) {
      provider().getActivity().getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
      lifecycleCallbacks = null;
    }
    token = "";
    startTime = -1;
    paused = false;
    session = null;
    started = false;
  }

  /** The day the time is counted under, as the controller keys it. */
  String getStartTimeText() {
    // Uses the same pattern as the key that init checks, so additions land on the key that init
    // resets.
    return new SimpleDateFormat("yyy_MM_dd", Locale.CHINA).format(new Date());
  }

  /** The limit's notice: the server's message, and a button that leaves the game. */
  private static class HeartbeatDialog extends MessageDialog {

    /**
     * The dialog can't be cancelled, so the only way out is the exit button, which ends the
     * process.
     */
    protected HeartbeatDialog(final Activity activity, String message) {
      super(activity, new BaseDialogBuilder().setTitleRes(ResUtils2.stringId("m4399_ope_anti_title"))
          .setCancelable(false)
          .setPositiveButtonRes(ResUtils2.stringId("m4399_ope_anti_exit_game"),
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  AppUtils2.exitProcess(activity);
                }
              }), message);
    }
  }
}
