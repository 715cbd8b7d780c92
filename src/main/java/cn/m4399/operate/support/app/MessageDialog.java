/*
 * Shows an optional message in a scrollable text view above the inherited action buttons. Every
 * constructor forces a fixed width and the confirm layout onto the given builder. initData
 * inflates and fills the message stub only when the message is non-empty.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.ViewStub;
import android.widget.TextView;

import cn.m4399.operate.ResUtils2;

/**
 * Dialog. To show message, cancel and confirm button.
 */
public class MessageDialog extends ActionButtonDialog {
  private CharSequence message;

  /**
   * Mutates the caller's builder, so any width or layout set on it before is overwritten.
   */
  public MessageDialog(Activity activity, final BaseDialogBuilder config) {
    super(activity,
        config.setWidthRes(ResUtils2.dimen("m4399_dialog_width_304"))
            .setLayoutRes(ResUtils2.layout("m4399_ope_support_dialog_confirm_layout")));
  }

  public MessageDialog(Activity activity, BaseDialogBuilder config, int messageRes) {
    this(activity, config);
    message = activity.getString(messageRes);
  }

  public MessageDialog(Activity activity, BaseDialogBuilder config, CharSequence message) {
    this(activity, config);
    this.message = message;
  }

  @Override protected void initData() {
    // With a null or empty message, the stub stays uninflated and the layout shows no message
    // view.
    if (!TextUtils.isEmpty(message)) {
      // Inflate
      ViewStub vsMessage = (ViewStub) findViewById(ResUtils2.id("m4399_component_stub_msg_view"));
      vsMessage.inflate();
      // Styles
      TextView tvMessage = (TextView) findViewById(ResUtils2.id("m4399_component_tv_message"));
      tvMessage.setMovementMethod(new ScrollingMovementMethod());
      tvMessage.setText(message);
    }
  }
}
