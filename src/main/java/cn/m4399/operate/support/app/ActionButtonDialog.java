/*
 * Builds a dialog's title and its up to two action buttons from the builder config in initViews,
 * which subclasses inherit. The title comes from config.title, else config.titleRes, else an empty
 * title view is hidden. A button is set up only when it has text or a resource id. Its literal
 * text wins over its resource. Two buttons get a vertical divider stub, and a lone button gets the
 * single-button background. With no buttons, the action area is hidden. applyWidth runs last.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.IdRes;

import cn.m4399.operate.ResUtils2;

/**
 * The parent for dialogs which has action bar of custom buttons.
 */
public abstract class ActionButtonDialog extends BaseDialog {

  public ActionButtonDialog(Activity activity, BaseDialogBuilder config) {
    super(activity, config);
  }

  /**
   * A button counts as present when it has non-empty text or a resource id above zero; for
   * example, null text with res 0 gives false, so its stub is never inflated.
   */
  private boolean hasContent(CharSequence text, int buttonRes) {
    return !TextUtils.isEmpty(text) || buttonRes > 0;
  }

  @Override
  protected void initViews() {
    if (config.title != null) {
      setTitle(config.title);
    } else if (config.titleRes > 0) {
      setTitle(config.titleRes);
    } else {
      // With neither title source set, the title view is hidden only when it is found and still
      // shows no text.
      TextView tv = (TextView) findViewById(ResUtils2.id("m4399_id_tv_dialog_title"));
      if (tv != null && TextUtils.isEmpty(tv.getText())) {
        tv.setVisibility(View.GONE);
      }
    }

    boolean hasNegative = hasContent(config.negativeText, config.negativeButtonRes);

    if (hasNegative) {
      inflateStub(ResUtils2.id("m4399_id_stub_negative_container"));
      // The resource id is used only when the text is null or empty, in which case hasContent has
      // guaranteed that the id is above zero.
      if (TextUtils.isEmpty(config.negativeText)) {
        setTextResById(ResUtils2.id("m4399_id_tv_negative"), config.negativeButtonRes);
      } else {
        setTextById(ResUtils2.id("m4399_id_tv_negative"), config.negativeText);
      }
      if (null != config.negativeListener) {
        setButtonListener(ResUtils2.id("m4399_id_tv_negative"), DialogInterface.BUTTON_NEGATIVE,
            config.negativeListener);
      }
    }

    boolean hasPositive = hasContent(config.positiveText, config.positiveButtonRes);
    if (hasPositive) {
      inflateStub(ResUtils2.id("m4399_id_stub_positive_container"));
      if (TextUtils.isEmpty(config.positiveText)) {
        setTextResById(ResUtils2.id("m4399_id_tv_positive"), config.positiveButtonRes);
      } else {
        setTextById(ResUtils2.id("m4399_id_tv_positive"), config.positiveText);
      }
      if (null != config.positiveListener) {
        setButtonListener(ResUtils2.id("m4399_id_tv_positive"), DialogInterface.BUTTON_POSITIVE,
            config.positiveListener);
      }
    }

    // The actions container is visible only when at least one button is present.
    setVisibleById(ResUtils2.id("m4399_id_dialog_actions_container"), hasNegative || hasPositive);

    if (hasNegative && hasPositive) {
      inflateStub(ResUtils2.id("m4399_id_stub_vertical_divider"));
    } else {
      if (hasNegative) {
        TextView tvNegative = (TextView) findViewById(ResUtils2.id("m4399_id_tv_negative"));
        // A lone negative button also takes the primary color, while a lone positive one keeps its
        // color and only gets the background.
        tvNegative.setTextColor(ResUtils2.getColor(ResUtils2.color("m4399_color_primary")));
        tvNegative.setBackgroundResource(
            ResUtils2.drawable("m4399_ope_support_dialog_btn_single_bg"));
      }
      if (hasPositive) {
        findViewById(ResUtils2.id("m4399_id_tv_positive")).setBackgroundResource(
            ResUtils2.drawable("m4399_ope_support_dialog_btn_single_bg"));
      }

      // The bar and divider are each looked up and hidden only if found.
      if (!hasNegative && !hasPositive) {
        View horizontalButtonBar = findViewById(ResUtils2.id("m4399_id_ll_container"));
        if (null != horizontalButtonBar) {
          horizontalButtonBar.setVisibility(View.GONE);
        }
        View verticalDivider = findViewById(ResUtils2.id("m4399_id_divider"));
        if (null != verticalDivider) {
          verticalDivider.setVisibility(View.GONE);
        }
      }
    }

    applyWidth();
  }

  /**
   * Adapts the DialogInterface listener to a View click listener that reports this dialog and the
   * which constant, such as BUTTON_NEGATIVE; if no view has that id, nothing is bound.
   */
  protected void setButtonListener(@IdRes int id, final int which,
      final DialogInterface.OnClickListener listener) {
    View view = findViewById(id);
    if (null != view) {
      view.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          listener.onClick(ActionButtonDialog.this, which);
        }
      });
    }
  }
}
