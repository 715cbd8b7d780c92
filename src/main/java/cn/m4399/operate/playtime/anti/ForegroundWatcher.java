package cn.m4399.operate.playtime.anti;

import cn.m4399.operate.provider.ProviderRegistry;

/**
 * 前台切换提示器
 */
class ForegroundWatcher {

  ForegroundWatcher(AntiListener listener) {
    this.listener = listener;
  }

  /** Tells the listener every {@code seconds} whether the game is in front with a player. */
  void start(int seconds) {
    // Seconds become milliseconds, so 5 gives 5000.
    periodMillis = seconds * 1000L;
    handler.postDelayed(checkRunnable, periodMillis);
  }

  void cancel() {
    handler.removeAll();
  }

  private final Runnable checkRunnable = new Runnable() {
    @Override
    public void run() {
      // The next check is queued before the listener runs, so the cycle continues whatever the
      // listener does.
      handler.postDelayed(this, periodMillis);
      // "Foreground" here means the session is valid, not that an activity is visible.
      listener.onForegroundChanged(!ProviderRegistry.getInstance().isSessionInvalid());
    }
  };

  private final MainHandler handler = new MainHandler();
  private final AntiListener listener;
  private long periodMillis;
}
