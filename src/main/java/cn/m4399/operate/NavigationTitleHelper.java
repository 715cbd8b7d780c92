/*
 * Sets the activity's navigation title view to the string resource titleResId, and skips this when
 * that view is absent or the id is 0.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.widget.TextView;

public class NavigationTitleHelper {
  private int titleResId;

  public void applyTitle(Activity activity) {
    TextView txtLeft = activity.findViewById(ResUtils2.findId("m4399_ope_extra_login_left"));
    TextView txtRight = activity.findViewById(ResUtils2.findId("m4399_ope_extra_login_right"));

    if (txtLeft != null && txtRight != null) {
      throw null;
    }

    TextView title = activity.findViewById(ResUtils2.findId("ct_account_nav_title"));
    if (title != null && titleResId != 0) {
      title.setText(titleResId);
    }
  }
}
