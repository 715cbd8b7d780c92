/*
 * Draws a rounded underline for a ViewPager that follows the pager while it scrolls. setViewPager
 * makes this view the pager's page-change listener. onPageScrolled stores the page index and
 * fractional offset and invalidates, and onDraw turns those two values into a bar one page-slot
 * wide, slid across the view by the offset. setCurrentItem moves the pager and the bar together.
 */
package cn.m4399.operate.coupon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import cn.m4399.operate.ResUtils2;

public class UnderlinePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private ViewPager viewPager;
    private int currentPosition;
    private float positionOffset;
    /**
     * Anti-aliased so the bar's rounded corners are smooth; the constructor sets its color once.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public UnderlinePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor the color lookup is skipped, so the paint keeps its default color.
        if (isInEditMode()) {
            return;
        }
        paint.setColor(getResources().getColor(ResUtils2.getColor("m4399_ope_color_ffa92d")));
    }

    public void setCurrentItem(int item) {
        if (viewPager == null) {
            return;
        }
        viewPager.setCurrentItem(item);
        currentPosition = item;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Leave blank intentionally.
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Called repeatedly during a drag with the left of the two visible pages and its fraction
        // in [0,1), so the bar moves smoothly between slots.
        currentPosition = position;
        this.positionOffset = positionOffset;
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        // Leave blank intentionally.
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }

        final int count = viewPager.getAdapter().getCount();
        if (count == 0) {
            return;
        }

        // A stale position past the end, for example after the adapter shrank, is clamped to the
        // last page; setCurrentItem invalidates, so the bar is drawn on the next pass.
        if (currentPosition >= count) {
            setCurrentItem(count - 1);
            return;
        }

        int viewWidth = getWidth();
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingTop = getPaddingTop();

        // E.g. width 300 px with no padding and 3 pages gives 100 px per slot; at position 1 with
        // offset 0.5 the bar spans 150 to 250.
        float itemWidthWithoutSpace = (viewWidth - paddingLeft - paddingRight) / (count * 1f);
        float startTop = paddingTop;
        // The bottom edge is the fixed dp(3) value measured from the view's top, not from
        // paddingTop.
        float startBottom = ResUtils2.dp(3.0F);
        float offset = positionOffset;
        float radius = ResUtils2.dp(2.0F);
        float startLeft = paddingLeft + (currentPosition + offset) * itemWidthWithoutSpace;
        float endRight = startLeft + itemWidthWithoutSpace;
        RectF rectF = new RectF(startLeft, startTop, endRight, startBottom);
        canvas.drawRoundRect(rectF, radius, radius, paint);
    }

    public void setViewPager(ViewPager viewPager) {
        if (this.viewPager == viewPager) {
            return;
        }

        // setOnPageChangeListener holds a single listener, so detaching clears whatever listener
        // the old pager had.
        if (this.viewPager != null) {
            this.viewPager.setOnPageChangeListener(null);
        }

        // A pager without an adapter is not attached, and the earlier pager field stays as it was.
        if (viewPager.getAdapter() == null) {
            return;
        }

        this.viewPager = viewPager;
        viewPager.setOnPageChangeListener(this);
        invalidate();
    }
}
