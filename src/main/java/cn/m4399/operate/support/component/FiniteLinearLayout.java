/*
 * Caps a LinearLayout's height at the m4399_dialog_finite_height dimension whenever the parent
 * allows more.
 */
package cn.m4399.operate.support.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import cn.m4399.operate.ResUtils2;

public class FiniteLinearLayout extends LinearLayout {

    public FiniteLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int allowedHeight = MeasureSpec.getSize(heightMeasureSpec);
        int finiteHeight;
        // In the layout editor, the dimension is read from the view's own resources instead of
        // through ResUtils2.
        if (isInEditMode()) {
            finiteHeight = getResources().getDimensionPixelOffset(
                    ResUtils2.dimen("m4399_dialog_finite_height"));
        } else {
            finiteHeight = ResUtils2.getDimensionPixelOffset(
                    ResUtils2.dimen("m4399_dialog_finite_height"));
        }

        // Example: with a 600px cap, a 900px spec becomes AT_MOST 600, while a 400px spec passes
        // through with its mode unchanged; an UNSPECIFIED spec of size 0 is also left uncapped.
        int measureHeight = allowedHeight > finiteHeight ?
                MeasureSpec.makeMeasureSpec(finiteHeight, MeasureSpec.AT_MOST) : heightMeasureSpec;

        super.onMeasure(widthMeasureSpec, measureHeight);
    }
}
