/*
 * Hosts a web page in a corner panel whose animation and layout depend on screen orientation and
 * the static compact flag. onCreate chooses the slide-from-bottom transition. onViewCreated adds
 * the "accountAction" JavaScript interface, applies a translucent background, registers a receiver
 * that closes the host, and routes clicks on the parent layout to onContainerClick. onDestroy
 * unregisters that receiver. Because compact is static, one value applies to every instance and
 * subclass at once.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.RelativeLayout;

import androidx.annotation.Keep;

import cn.m4399.operate.CornerPanelHelper;
import cn.m4399.operate.DeviceInfo;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.account.LoginFlow;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.provider.ProviderRegistry;

import org.json.JSONObject;

public class BaseCornerFragment extends HtmlFullScreenFragment {

  private BroadcastReceiver dismissReceiver;

  /**
   * Shared by all instances: when true, the slide animation is skipped, full-screen mode is
   * enabled and the container gets its compact layout.
   */
  protected static boolean compact = false;

  @Override
  protected int getLayoutId() {
    return ResUtils2.layout("m4399_ope_uc_general_html");
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The bottom slide animation is used only in landscape and only when not compact;
    // onHostFinishing repeats the same check so the exit matches the entry.
    if (getActivity() != null && DeviceInfo.getInstance().getConfig().isLandscape() && !compact) {
      getActivity().overridePendingTransition(
          ResUtils2.anim("m4399_ope_dialog_slide_in_bottom"),
          ResUtils2.anim("m4399_ope_dialog_slide_out_bottom")
      );
    }

    super.onCreate(savedInstanceState);
  }

  @Override
  public void onDestroy() {
    // The receiver exists only if an activity was present when the view was created. Clearing the
    // field prevents a second unregister, which Android rejects with IllegalArgumentException.
    if (dismissReceiver != null && getActivity() != null) {
      getActivity().unregisterReceiver(dismissReceiver);
      dismissReceiver = null;
    }
    super.onDestroy();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    webView.addJsInterface(
        new AccountActionJsInterface(), "accountAction");

    applyTranslucentBackground(getActivity());

    if (getActivity() != null) {
      registerDismissReceiver(getActivity());
    }

    RelativeLayout parentView = (RelativeLayout) findView(
        ResUtils2.id("m4399_ope_id_rl_parent")
    );

    // Clicks on the parent layout go through the overridable onContainerClick, so subclasses can
    // change what a tap there does.
    parentView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onContainerClick();
      }
    });

    CornerPanelHelper.applyContainerLayout(
        getActivity(), parentView, compact
    );
  }

  @Override
  public void onHostFinishing() {
    super.onHostFinishing();

    if (getActivity() != null && DeviceInfo.getInstance().getConfig().isLandscape() && !compact) {
      getActivity().overridePendingTransition(
          ResUtils2.anim("m4399_ope_dialog_slide_in_bottom"),
          ResUtils2.anim("m4399_ope_dialog_slide_out_bottom")
      );
    }
  }

  @Override
  protected boolean shouldApplyFullScreen() {
    // Full-screen mode follows the compact flag.
    return compact;
  }

  protected void onContainerClick() {
    if (getActivity() != null) {
      CornerPanelHelper.handleOutsideClick(getActivity());
    }
  }

  /**
   * Any broadcast matching finishFilter closes the host. Exceptions are caught and printed so a
   * failing finish does not escape onReceive.
   */
  private void registerDismissReceiver(Activity activity) {
    BroadcastReceiver dismissReceiver = new BroadcastReceiver() {

      @Override
      public void onReceive(Context context, Intent intent) {
        try {
          finishActivity2();
        } catch (Throwable e) {
          e.printStackTrace();
        }
      }
    };

    // Kept so that onDestroy can unregister it.
    this.dismissReceiver = dismissReceiver;

    activity.registerReceiver(
        dismissReceiver,
        CornerPanelHelper.finishFilter()
    );
  }

  /**
   * 处理 JS 依赖的账号相关接口
   */
  @Keep
  public static class AccountActionJsInterface {

    /**
     * Invoked by page JavaScript on the WebView's JavaScript thread. It reads "toast" from the
     * JSON text and passes it with code 606 to handleBindError on the registry's current activity.
     * Malformed JSON is printed and otherwise ignored.
     */
    @JavascriptInterface
    public void kickOut(String jsonData) {
      try {
        JSONObject info = new JSONObject(jsonData);
        LoginFlow.handleBindError(
            ProviderRegistry.getInstance().getActivity(), 606, info.optString("toast")
        );
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
}
