/*
 * Image view that holds the sliding block of a captcha and tracks how far it has moved sideways.
 * Its size comes from the layout_width and layout_height attributes, which are read once at
 * construction. setMinOffset fixes the left limit. setOffset then clamps each new position and
 * stores it relative to that limit, and getOffset reports the relative value. An animator can also
 * drive the offset and redraw; it is cancelled on detach.
 */
package cn.m4399.operate.account.verify;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Block captcha image container.
 */
public class BlockContainer extends ImageView {
    private final int blockWidth;
    private final int blockHeight;
    private final ValueAnimator animator = ValueAnimator.ofInt();
    private int minOffset;
    private int offset;

    public BlockContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BlockContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray ta = context.obtainStyledAttributes(attrs,
                new int[]{android.R.attr.layout_width, android.R.attr.layout_height});
        // Both sizes fall back to -1 when the attribute gives no pixel size, and getW and getH
        // return them unchanged.
        blockWidth = ta.getDimensionPixelSize(0, -1);
        blockHeight = ta.getDimensionPixelSize(1, -1);
        ta.recycle();

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                offset = (int) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.setDuration(300);
    }

    public void setBlocks(BaseParams params) {
        throw null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onDetachedFromWindow() {
        animator.cancel();
        super.onDetachedFromWindow();
    }

    public int getW() {
        return blockWidth;
    }

    public int getH() {
        return blockHeight;
    }

    public void setMinOffset(int offset) {
        minOffset = offset;
    }

    public void setOffset(int offset) {
        // Clamp to [minOffset, blockWidth - blockWidth / 12]
        offset = offset < minOffset ? minOffset : (offset > blockWidth - blockWidth / 12 ? blockWidth - blockWidth / 12 : offset);
        // The offset is stored relative to minOffset, so the smallest stored value is 0. For
        // example, width 240, minOffset 20 and input 300 clamp to 240 - 20 = 220, which is stored
        // as 200.
        this.offset = offset - minOffset;
        invalidate();
    }

    public int getOffset() {
        return offset;
    }
}
