/*
 * A ring spinner driven by one ValueAnimator that runs 0 to 360 linearly over a second and repeats
 * without end. Each update stores the value as the arc's start angle and invalidates, and draw
 * reads that angle, the style and the paint. start and stop only start or cancel the animator.
 * setAlpha and setColorFilter change the one shared paint, so they reach both the ring and the
 * arc.
 */
package cn.m4399.operate;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

/**
 * The SDK's circular progress: an arc of one colour turning once a second, in style 1 over a
 * faint full ring. It stops once no view shows it.
 */
class FrameDrawable extends Drawable implements Animatable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 360f);
    private final RectF oval = new RectF();
    private int style;
    private float angle;

    FrameDrawable(ImageView view) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // The stroke is 3 dp, so at density 2 it is 6 px. draw insets the oval by half of that, 3
        // px, so the stroke stays inside the bounds.
        paint.setStrokeWidth(3 * view.getResources().getDisplayMetrics().density);
        animator.setDuration(1000L);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (getCallback() == null) {
                    // Once cancelled here, the spinner stays still until start() is called again.
                    animation.cancel();
                    return;
                }
                angle = (Float) animation.getAnimatedValue();
                invalidateSelf();
            }
        });
    }

    void setColor(int color) {
        paint.setColor(color);
    }

    void setStyle(int style) {
        this.style = style;
    }

    @Override
    public void draw(Canvas canvas) {
        float inset = paint.getStrokeWidth() / 2;
        oval.set(getBounds());
        oval.inset(inset, inset);
        int alpha = paint.getAlpha();
        if (style == 1) {
            // The faint ring is drawn at a quarter of the paint's alpha, which is then restored
            // for the arc: alpha 255 gives 63.
            paint.setAlpha(alpha / 4);
            canvas.drawOval(oval, paint);
            paint.setAlpha(alpha);
        }
        // The 270-degree sweep leaves a quarter gap, which turns as the start angle advances.
        canvas.drawArc(oval, angle, 270f, false, paint);
    }

    @Override
    public void start() {
        animator.start();
    }

    @Override
    public void stop() {
        animator.cancel();
    }

    @Override
    public boolean isRunning() {
        return animator.isRunning();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
