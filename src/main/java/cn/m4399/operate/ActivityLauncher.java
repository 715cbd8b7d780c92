package cn.m4399.operate;

import android.app.Activity;

public abstract class ActivityLauncher {

  /**
   * The config is set before start so start runs with it; callback must be non-null or the finish
   * handler throws.
   */
  public static void launch(Activity context, OperateConfig2 config, VoidCallback callback) {
    DeviceInfo.getInstance().setConfig(config);
    DeviceInfo.getInstance().start(context, new EmptyDialogCallback() {
      @Override
      public void onFinished(boolean login, UserInfo user) {
        callback.invoke();
      }
    });
  }

  /** Makes the activity the SDK's current one before one of its pages is opened from it. */
  public static void prepare(Activity activity) {
    cn.m4399.operate.provider.ProviderRegistry.getInstance().setActivity(activity);
  }
}
