/*
 * Base for secondary action-button dialogs.
 */
package cn.m4399.operate.playtime.anti;

import cn.m4399.operate.DeviceInfo;
import cn.m4399.operate.support.app.ActionButtonDialog;

public abstract class SecondaryDialogBase extends ActionButtonDialog {

  /**
   * Built at class load from the game key, so the device config must already exist then.
   */
  public static final String closeAction =
      "close.secondary.dialog" + DeviceInfo.getInstance().getConfig().getGameKey();

  protected SecondaryDialogBase() {
    super(null, null);
  }
}
