/*
 * A LinearLayout that clips its drawing to a rounded outline whose radius depends on orientation:
 * 12dp in landscape, 4dp in portrait. The constructor computes the radius and corner array, and
 * onDraw installs the outline unless square mode is on.
 */
package cn.m4399.operate.extension.index;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import cn.m4399.operate.DeviceInfo;
import cn.m4399.operate.ResUtils2;

public class CornerLinearLayout extends LinearLayout {

  /**
   * Eight values, one x/y pair per corner, running clockwise from top-left.
   */
  private final float[] radii;
  private int measuredHeight;
  private int measuredWidth;

  private final boolean landscape;

  private boolean square;
  private final int cornerRadius;

  public CornerLinearLayout(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);

    radii = new float[]{0, 0, 0, 0, 0, 0, 0, 0};
    landscape = DeviceInfo.getInstance().getConfig().isLandscape();

    // Converts dp to pixels, for example at density 3.0, 12dp becomes 36 px and 4dp becomes 12 px.
    // The int cast truncates any fraction.
    cornerRadius = (int) TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        landscape ? 12 : 4,
        ResUtils2.resources().getDisplayMetrics()
    );

    // In landscape both top corners get the radius; in portrait only top-right does. Bottom
    // corners stay zero.
    setCornerRadii(
        landscape ? cornerRadius : 0,
        cornerRadius, 0, 0
    );
  }

  private void setCornerRadii(float topLeft, float topRight, float bottomRight, float bottomLeft) {
    radii[0] = topLeft;
    radii[1] = topLeft;
    radii[2] = topRight;
    radii[3] = topRight;
    // Bottom-right is forced to zero whatever argument is passed.
    radii[4] = 0;
    radii[5] = 0;
    radii[6] = bottomLeft;
    radii[7] = bottomLeft;
  }

  public void setSquare(boolean square){
    this.square = square;
  }

  @Override
  public void onDraw(Canvas canvas) {
    // Square mode skips installing the outline. The flag is read on each draw.
    if (!square) {
      setOutlineProvider(new ViewOutlineProvider() {

        @Override
        public void getOutline(View view, Outline outline) {
          // The rectangle extends cornerRadius below the view, and to the left in portrait, so
          // those rounded corners fall outside the visible area. Example: a 300x200 portrait view
          // with radius 12 gets the rectangle (-12, 0, 300, 212), leaving only top-right visibly
          // rounded.
          outline.setRoundRect(landscape ? 0 : -cornerRadius,
              0,
              view.getWidth(),
              view.getHeight() + cornerRadius,
              cornerRadius);
        }
      });
      setClipToOutline(true);
    }

    super.onDraw(canvas);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    measuredWidth = getMeasuredWidth();
    measuredHeight = getMeasuredHeight();
  }
}
