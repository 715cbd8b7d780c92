/*
 * Holds the anti-addiction dialogs and the lock flag that the tracker sets before each heartbeat.
 * dismissAll closes each dialog present, printing and swallowing exceptions so teardown goes on.
 */
package cn.m4399.operate.playtime.anti;

import android.app.Dialog;

import cn.m4399.operate.MessageToast;

/**
 * 防沉迷弹窗管理
 */
class DialogHelper {
  private final AntiListener listener;
  private boolean dialogVisible;

  private Dialog dialog;
  private MessageToast popup;

  private AntiDialog antiDialog;

  DialogHelper(AntiListener listener) {
    this.listener = listener;
  }

  /**
   * antiDialog is cleared only after a dismiss that didn't throw.
   */
  private void dismissAntiDialog() {
    try {
      if (antiDialog != null) {
        antiDialog.dismiss();
        antiDialog = null;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  void setDialogVisible(boolean visible) {
    dialogVisible = visible;
  }

  public void dismissAll() {
    try {
      if (dialog != null) dialog.dismiss();
      if (popup != null) popup.dismiss();
      dismissAntiDialog();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
