/*
 * Stores per-day play-time totals as ints in private shared preferences, keyed by a date string.
 * While no app context is available, every method does nothing and getCount returns 0. Writes use
 * apply, so they reach disk asynchronously.
 */
package cn.m4399.operate.playtime.anti;

import android.content.Context;
import android.content.SharedPreferences;

import cn.m4399.operate.AppContext;

/**
 * 游戏时长偏好设置
 */
abstract class AntiPrefs {

  static int getCount(String startTimeText) {
    SharedPreferences prefs = getPrefs();
    if (prefs == null) return 0;
    return prefs.getInt(startTimeText, 0);
  }

  static void clearCounts() {
    SharedPreferences prefs = getPrefs();
    if (prefs == null) return;
    prefs.edit().clear().apply();
  }

  /**
   * Read-modify-write: a stored 120 plus a delta of 5 saves 125, and a missing key counts from 0.
   */
  static void addCount(String startTimeText, int delta) {
    SharedPreferences prefs = getPrefs();
    if (prefs == null) return;
    int count = prefs.getInt(startTimeText, 0);
    count += delta;
    prefs.edit().putInt(startTimeText, count).apply();
  }

  private static SharedPreferences getPrefs() {
    Context ctx = AppContext.getContext();
    if (ctx == null)
      return null;

    return ctx.getSharedPreferences(
        "sdk_anti_module",
        Context.MODE_PRIVATE);
  }

  static void setCount(String startTimeText, int data) {
    SharedPreferences prefs = getPrefs();
    if (prefs == null) return;
    prefs.edit().putInt(startTimeText, data).apply();
  }
}
