/*
 * Base progress dialog for anti-addiction prompts; each subclass must supply its own dismiss.
 */
package cn.m4399.operate.playtime.anti;

import cn.m4399.operate.support.app.ProgressDialog;

/**
 * 防沉迷对话框
 */
abstract class AntiDialog extends ProgressDialog {

  protected AntiDialog() {
    super(null, 0);
  }

  @Override
  public abstract void dismiss();
}
