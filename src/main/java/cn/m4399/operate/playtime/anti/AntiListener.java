/*
 * What the helper, tracker and foreground watcher call on their controller.
 */
package cn.m4399.operate.playtime.anti;

interface AntiListener {

  void setDialogVisible(boolean visible);

  void onForegroundChanged(boolean foreground);

  int getPlayTime();
}
