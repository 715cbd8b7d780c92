/*
 * Thin wrapper over a main-looper Handler, so tasks posted from any thread run on the UI thread.
 * removeAll drops every pending callback and message of this instance and ignores errors.
 */
package cn.m4399.operate.playtime.anti;

import android.os.Handler;
import android.os.Looper;

/**
 * 主线程任务调度
 */
final class MainHandler {
  private final Handler handler = new Handler(Looper.getMainLooper());

  final void removeAll() {
    try {
      handler.removeCallbacksAndMessages(null);
    } catch (Throwable ignore) {
    }
  }

  final void post(Runnable task) {
    handler.post(task);
  }

  final void postDelayed(Runnable task, long delayMillis) {
    handler.postDelayed(task, delayMillis);
  }

  final void remove(Runnable task) {
    handler.removeCallbacks(task);
  }
}
