/*
 * Image view that spins its drawable while attached. A linear animator counts up, and each update
 * turns the count into an angle of five degrees per unit, taken modulo 360. onDraw then rotates
 * the canvas about the view's center before drawing the image.
 */
package cn.m4399.operate.account.verify;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

/**
 * Loading View
 */
public class LoadingView extends ImageView implements ValueAnimator.AnimatorUpdateListener {
    /**
     * Counts from 0 to Integer.MAX_VALUE / 10 over Integer.MAX_VALUE ms. That is about one unit
     * per 10 ms, or roughly 500 degrees a second.
     */
    private final ValueAnimator animator = ValueAnimator.ofInt(Integer.MAX_VALUE / 10);
    private int rotation = 0;
    private boolean finishing = false;

    public LoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(this);
        animator.setDuration(Integer.MAX_VALUE);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        int value = (int) animation.getAnimatedValue();
        // For example, a value of 80 gives 400 % 360 = 40 degrees.
        rotation = (int) (value * 5.0f % 360);
        if (finishing && (rotation < 10 || rotation > 350)) {
            rotation = 0;
            animation.cancel();
        }
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Spinning runs only while attached, because detach cancels the animator.
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        animator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        // Rotates about the center, since the shifts halve the width and height, and restores the
        // canvas after the image is drawn.
        canvas.rotate(rotation, getWidth() >> 1, getHeight() >> 1);
        super.onDraw(canvas);
        canvas.restore();
    }
}
