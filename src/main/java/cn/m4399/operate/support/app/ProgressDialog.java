/*
 * Shows a wrap-content progress dialog on the base dialog theme. The constructor resolves the
 * message string. initViews puts it in the message view only when it is non-empty. initData then
 * starts a frame animation, tinted with the progress color, on the spinner image view.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.m4399.operate.ImageAnimHelper;
import cn.m4399.operate.ResUtils2;

/**
 * Dialog. To show a progress animation with an optional message.
 */
public class ProgressDialog extends BaseDialog {
  private final CharSequence message;

  public ProgressDialog(Activity activity, int messageRes) {
    super(activity,
        new BaseDialogBuilder().setLayoutRes(ResUtils2.layout("m4399_ope_support_dialog_progress_layout"))
            .setWidthRes(ViewGroup.LayoutParams.WRAP_CONTENT)
            .setThemeRes(ResUtils2.style("m4399.Theme.Dialog.Base")));
    message = ResUtils2.getString(messageRes);
  }

  /**
   * Shows the dialog at once and returns it so the caller can dismiss it when the work ends.
   */
  public static ProgressDialog showProgress(Activity activity, int messageRes) {
    ProgressDialog pd = new ProgressDialog(activity, messageRes);
    pd.show();
    return pd;
  }

  @Override protected void initViews() {
    if (!TextUtils.isEmpty(message)) {
      // Styles
      setTextById(ResUtils2.id("m4399_id_tv_progress_message"), message);
    }
  }

  @Override protected void initData() {
    ImageView pb = (ImageView) findViewById(ResUtils2.id("m4399_id_iv_cpb"));
    int color = ResUtils2.getColor(ResUtils2.color("m4399_color_progress"));
    ImageAnimHelper.startFrameAnimation(pb, color, 0);
  }
}
