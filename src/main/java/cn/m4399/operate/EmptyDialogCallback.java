/*
 * Supplies empty bodies for four DeviceInfo.LoginEventListener callbacks, so a subclass implements
 * only the callbacks it uses.
 */
package cn.m4399.operate;

public abstract class EmptyDialogCallback implements DeviceInfo.LoginEventListener {

  @Override
  public void onCancel(boolean cancel) {
  }

  @Override
  public void onChanged(boolean login, UserInfo user) {
  }

  @Override
  public void onAccountChanged(boolean switched, UserInfo user) {
  }

  @Override
  public void onLogout(boolean force) {
  }
}
