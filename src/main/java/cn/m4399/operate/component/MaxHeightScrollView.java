/*
 * Caps a ScrollView's height at a dimension resource read in the constructor and replaceable
 * through setMaxHeight. onMeasure turns the height spec into AT_MOST that cap, and a cap of zero
 * or less leaves the parent's spec unchanged.
 */
package cn.m4399.operate.component;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import cn.m4399.operate.ResUtils2;

@SuppressLint("AppCompatCustomView")
@SuppressWarnings("unused")
public class MaxHeightScrollView extends ScrollView {

    private int maxHeight = 0;

    public MaxHeightScrollView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.maxHeight = this.getResources().getDimensionPixelOffset(ResUtils2.dimenId("m4399_ope_notice_dialog_scroll_height"));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxHeight = heightMeasureSpec;
        if (this.maxHeight > 0) {
            // AT_MOST replaces the parent's mode, so even an exact parent height is measured as at
            // most the cap.
            maxHeight = MeasureSpec.makeMeasureSpec(this.maxHeight, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, maxHeight);
    }

    public void setMaxHeight(final int maxHeight) {
        // Takes a dimension resource id, not a pixel value, and converts it to pixels.
        this.maxHeight = this.getResources().getDimensionPixelOffset(maxHeight);
    }
}
