package cn.m4399.operate.playtime.anti;

import cn.m4399.operate.provider.ProviderRegistry;

/**
 * 前台切换提示器
 */
class ForegroundWatcher {

  ForegroundWatcher(AntiListener listener) {
    this.listener = listener;
  }

  void cancel() {
    handler.removeAll();
  }

  private final Runnable checkRunnable = new Runnable() {
    @Override
    public void run() {
      listener.onForegroundChanged(!ProviderRegistry.getInstance().isSessionInvalid());
    }
  };

  private final MainHandler handler = new MainHandler();
  private final AntiListener listener;
}
