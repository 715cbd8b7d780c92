/*
 * A ScrollView whose measured height is limited to maxHeight. maxHeight is read at construction
 * from a numeric tag, or else from the m4399_dialog_max_content_height dimension. It can be
 * replaced later in pixels or by dimension resource.
 */
package cn.m4399.operate.support.component;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ScrollView;

import cn.m4399.operate.ResUtils2;

public class MaxHeightScrollView extends ScrollView {
  private int maxHeight;

  public MaxHeightScrollView(Context context, AttributeSet attrs) {
    super(context, attrs);
    loadMaxHeight();
  }

  private void loadMaxHeight() {
    String tag = (String) getTag();
    try {
      // A tag that is not an integer, such as "abc", makes parseInt throw, and the catch falls
      // back to the same dimension.
      maxHeight = !TextUtils.isEmpty(tag) ? Integer.parseInt(tag)
          : getResources().getDimensionPixelOffset(
              ResUtils2.dimen("m4399_dialog_max_content_height"));
    } catch (Exception e) {
      e.printStackTrace();
      maxHeight = getResources().getDimensionPixelOffset(
          ResUtils2.dimen("m4399_dialog_max_content_height"));
    }
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int mode = heightMeasureSpec;
    // A cap of zero or less keeps the parent's spec, so setMaxHeightIntValue(0) removes the limit.
    if (maxHeight > 0) {
      mode = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
    }
    super.onMeasure(widthMeasureSpec, mode);
  }

  void setMaxHeight(int maxHeight) {
    // Takes a dimension resource id and converts it to pixels, unlike setMaxHeightIntValue, which
    // takes pixels directly.
    this.maxHeight = getResources().getDimensionPixelOffset(maxHeight);
  }

  public void setMaxHeightIntValue(int maxHeight) {
    this.maxHeight = maxHeight;
  }
}
