package cn.m4399.operate.support.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A list view with no height limitation, so that it can show items with their real height, like
 * as WrapContent.
 */
public class ExpandedListView extends ListView {

  public ExpandedListView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Unlike the grid, this applies in edit mode too; the shift keeps the size within
    // MeasureSpec's size bits.
    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
        MeasureSpec.AT_MOST));
  }
}
