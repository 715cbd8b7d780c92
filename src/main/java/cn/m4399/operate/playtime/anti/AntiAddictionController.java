/*
 * Counts play time in step-second ticks while the game is in front and schedules heartbeats. init
 * creates a dialog helper, a tracker and a foreground watcher that all call back into this
 * controller, and the watcher then calls onForegroundChanged every step seconds. Each counted tick
 * adds step to count, to tick and to today's stored total, and count is sent as the heartbeat's
 * duration. init must run before any call that reaches the tracker; refresh runs it when needed.
 */
package cn.m4399.operate.playtime.anti;

import cn.m4399.operate.result.ApiResult;

import cn.m4399.operate.Callback;
import cn.m4399.operate.Logger2;
import cn.m4399.operate.UserRecorder;
import cn.m4399.operate.account.LoginResultChecks;
import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.provider.UserModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 防沉迷模块
 */
public class AntiAddictionController implements AntiListener, ProviderRegistry.AntiAddictionGuard,
    ProviderRegistry.OnlineSession {
  private final MainHandler handler = new MainHandler();

  private final Runnable heartbeatRunnable = new Runnable() {
    @Override
    public void run() {
      tracker.startHeartbeat();
    }
  };
  private PeriodicTask listener;
  private DialogHelper dialogHelper;
  private PlayTimeTracker tracker;

  private boolean foreground;

  /**
   * count and tick both advance by step on each counted tick: count is reported as play time,
   * while tick only drives the heartbeat cycle. Both are -1 after destroy.
   */
  private int count = 1;
  private int tick = 1;
  private int step = 5;

  private ForegroundWatcher watcher;

  public void stopTask() {
    if (listener != null) {
      listener.stop();
    }
  }

  /**
   * Sends an immediate heartbeat. A result that passes the login check records the user, and every
   * result reaches callback, which must not be null.
   */
  public void reportHeartbeat(final UserModel user, boolean closable, boolean selfTrigger,
                              final Callback callback) {
    tracker.sendHeartbeat(user, closable, selfTrigger, new Callback() {
      @Override
      public void onResult(ApiResult result) {
        if (LoginResultChecks.isLoginSuccess(result))
          UserRecorder.record(user.isValid(), user.toUser());
        callback.onResult(result);
      }
    });
  }

  @Override
  public void setDialogVisible(boolean visible) {
    dialogHelper.setDialogVisible(visible);
  }

  @Override
  public void onForegroundChanged(boolean foreground) {
    this.foreground = foreground;

    // === 未暂停且无弹窗时累计游戏时长，到达心跳周期时发送心跳 ===
    if (foreground && !tracker.paused && !tracker.dialogShowing) {
      count += step;
      tick += step;

      AntiPrefs.addCount(tracker.getStartTimeText(), step);

      // With period 300 and step 5, tick runs 1, 6, ..., 301, and 301 % 300 = 1 < 5, so one
      // heartbeat is posted per 60 counted ticks.
      boolean needHeartbeat = tick % tracker.period < step;
      if (needHeartbeat) {
        // === 执行心跳接口 ===
        handler.post(heartbeatRunnable);
      }
    }
  }

  @Override
  public int getPlayTime() {
    return count;
  }

  public void setPaused(boolean paused) {
    tracker.paused = paused;
  }

  /**
   * The watcher is cancelled before the counters are reset, so no tick lands in between. Clearing
   * watcher last lets a later refresh run init again.
   */
  public void destroy() {
    Logger2.debug("anti destroy");
    // === 未初始化时直接返回 ===
    if (watcher == null) {
      return;
    }

    // === 退出时，移除计时任务并关闭弹窗 ===
    watcher.cancel();
    stopDialogs();
    stopTask();
    count = -1;
    tick = -1;
    tracker.reset();
    watcher = null;
  }

  public void stopDialogs() {
    if (dialogHelper != null) {
      dialogHelper.dismissAll();
    }
    setPaused(false);
  }

  /**
   * Stored totals are kept for one day: when today's key has no count, every key is cleared and
   * today's starts at 1. count restarts at 1 and is not read from storage.
   */
  public void init() {
    String timeKey = new SimpleDateFormat("yyy_MM_dd", Locale.CHINA).format(new Date());
    if (AntiPrefs.getCount(timeKey) == 0) {
      AntiPrefs.clearCounts();
      AntiPrefs.setCount(timeKey, 1);
    }

    dialogHelper = new DialogHelper(this);
    tracker = new PlayTimeTracker(this);
    watcher = new ForegroundWatcher(this);
    count = 1;
    tick = 1;
    watcher.start(step);
  }

  /** A login's check: starts the play-time count when it isn't running, and sends the heartbeat at once. */
  @Override
  public void refresh(UserModel user, boolean closable, boolean selfTrigger, Callback callback) {
    if (watcher == null) {
      init();
    }
    reportHeartbeat(user, closable, selfTrigger, callback);
  }

  @Override
  public void check(UserModel user, boolean closable, boolean selfTrigger, Callback callback) {
    refresh(user, closable, selfTrigger, callback);
  }

  @Override
  public void update() {
    stopDialogs();
  }

  @Override
  public void onVerified() {
    update();
  }

  /** A logout ends the count and the heartbeats. */
  @Override
  public void close() {
    destroy();
  }

  private abstract class PeriodicTask implements Runnable {

    private void stop() {
      stopped = true;
      ticks = 0;
      owner.handler.remove(this);
    }

    AntiAddictionController owner;
    private boolean stopped;
    private int ticks;
  }
}
