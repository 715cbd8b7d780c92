/*
 * Draws a horizontal slider track with a draggable thumb and turns finger drags into progress
 * values for a SeekListener. The host calls setMax and then setProgress; the first setProgress
 * that yields a nonzero position also fixes trackStart, which the track drawing and the tip check
 * depend on. During a drag, onTouchEvent moves position, and each move reports position times
 * scale, so progress is in the units given to setMax. The state field picks colors and the thumb
 * image: state 2, forced while the animator runs, uses the active colors and the fail image; state
 * 3 uses the success image; any other state uses the start image.
 */
package cn.m4399.operate.account.verify;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import cn.m4399.operate.ResUtils2;

/**
 * Block captcha seek bar.
 */
public class BlockSeekBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    // 轨道起始
    private int trackStart;
    /**
     * Left x of the thumb in pixels, measured after the leftMargin shift in onDraw and in the
     * touch tests.
     */
    private int position = 0;
    private boolean touchable = true;
    private SeekListener listener;
    private int state = 0;               // 进度条状态：0 默认，1 拖动，2 自动滚动，3 结果
    private final ValueAnimator animator = ValueAnimator.ofInt();
    /**
     * Progress units per pixel. setMax divides max by the travel length; the value stays 1 until
     * setMax is called.
     */
    private float scale = 1;
    private boolean dragging = false;
    /**
     * A 3dp inset that is applied both to drawing and to the touch hit test, so both use the same
     * x origin.
     */
    private final int leftMargin;
    private int layoutWidth;
    private final int layoutHeight;
    private final int bgColor;
    private final int bgActiveColor;
    private final int fillColor;
    private final int tipColor;
    private final int progressColor;
    private final int activeProgressColor;
    private final int thumbWidth;
    private final String tipText;
    private final int borderWidth;
    private final int cornerRadius;
    /**
     * Half the layout height. The thumb bitmaps are square with side 2 * halfThumb, so an odd
     * height loses a pixel; for example, height 41 gives halfThumb 20 and a side of 40.
     */
    private final int halfThumb;
    private final Bitmap startBitmap;
    private final Bitmap successBitmap;
    private final Bitmap failBitmap;

    public BlockSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BlockSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Pixels per dp, because applyDimension is applied to 1 dp.
        float density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        leftMargin = (int) (3 * density);
        TypedArray ta = context.obtainStyledAttributes(attrs,
                new int[]{android.R.attr.layout_width, android.R.attr.layout_height});
        // Falls back to -1 when the attribute gives no pixel size. A height of -1 gives halfThumb
        // 0, and Bitmap.createBitmap below then throws for a zero size.
        layoutWidth = ta.getDimensionPixelSize(0, -1);
        layoutHeight = ta.getDimensionPixelSize(1, -1);
        ta.recycle();
        bgColor = Color.parseColor("#DFF6ED");
        bgActiveColor = Color.parseColor("#FFDEDA");
        fillColor = Color.parseColor("#F5F5F5");
        tipColor = Color.parseColor("#42000000");
        progressColor = Color.parseColor("#27c089");
        activeProgressColor = Color.parseColor("#FF5B45");
        thumbWidth = (int) (9 * density);
        tipText = context.getString(ResUtils2.stringId("m4399_ope_verify_seek_tip"));
        borderWidth = ResUtils2.dp2px(1);
        cornerRadius = ResUtils2.dp2px(4);
        Drawable startDrawable = ContextCompat.getDrawable(context, ResUtils2.drawableId("m4399_ope_block_captcha_bar_start"));
        Drawable successDrawable = ContextCompat.getDrawable(context, ResUtils2.drawableId("m4399_ope_block_captcha_bar_success"));
        Drawable failDrawable = ContextCompat.getDrawable(context, ResUtils2.drawableId("m4399_ope_block_captcha_bar_fail"));
        halfThumb = layoutHeight / 2;
        int thumbLayoutSize = halfThumb * 2;
        startBitmap = createBitmap(startDrawable, thumbLayoutSize, thumbLayoutSize);
        // The success and fail bitmaps reuse the start bitmap when their drawable is not found.
        successBitmap = successDrawable == null ? startBitmap : createBitmap(successDrawable, thumbLayoutSize, thumbLayoutSize);
        failBitmap = failDrawable == null ? startBitmap : createBitmap(failDrawable, thumbLayoutSize, thumbLayoutSize);

        float sdensity = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, getResources().getDisplayMetrics());
        paint.setStrokeWidth(thumbWidth * 4);
        paint.setTextSize(12 * sdensity);
        paint.setTextAlign(Paint.Align.CENTER);
        // 使用软件层绘制
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Every animation frame forces state 2, so the active colors show for the whole
                // run; onAnimationEnd returns the state to 0.
                state = 2;
                position = (int) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                state = 2;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                state = 0;
            }
        });
        animator.setDuration(300);
    }

    /**
     * Renders the drawable into a new ARGB_8888 bitmap of w by h and stretches it to those bounds.
     * Bitmap.createBitmap throws if w or h is not positive.
     */
    private static Bitmap createBitmap(Drawable source, int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        source.setBounds(0, 0, w, h);
        source.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the animator so it no longer sets state or invalidates once the view has left the
        // window.
        animator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // 偏移到 View 中线
        int cy = getHeight() / 2;
        // Everything up to restore is shifted right by leftMargin, so position 0 puts the thumb
        // leftMargin pixels from the view's left edge.
        canvas.save();
        canvas.translate(leftMargin, 0);
        {
            // 背景
            paint.setColor(state == 2 ? bgActiveColor : bgColor);
            paint.setStyle(Paint.Style.FILL);
            // The background and the border span from trackStart to trackStart * 2 + position. For
            // example, trackStart 10 and position 50 give the range 10 to 70.
            float right = trackStart * 2 + position;
            canvas.drawRoundRect(trackStart, 0,
                    right,
                    getHeight(), cornerRadius, cornerRadius, paint);

            // 边框
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(state == 2 ? activeProgressColor : progressColor);
            paint.setStrokeWidth(borderWidth);
            right = trackStart * 2 + position;
            canvas.drawRoundRect(trackStart, borderWidth,
                    right,
                    getHeight() - borderWidth, cornerRadius, cornerRadius, paint);

            // 填充
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(fillColor);
            // The gray fill runs from trackStart + position to layoutWidth - thumbWidth, which is
            // the stretch ahead of the thumb.
            float left = trackStart + position;
            right = layoutWidth - thumbWidth;
            canvas.drawRoundRect(left, 0,
                    right,
                    getHeight(), cornerRadius, cornerRadius, paint);

            // The tip shows only while the thumb sits exactly where trackStart was recorded.
            if (position == trackStart) {
                // 绘制提示
                paint.setColor(tipColor);
                Paint.FontMetrics fontMetrics = paint.getFontMetrics();
                float ty = getHeight() >> 1;
                // Moves the baseline so the text's vertical middle lands on the view's middle. For
                // example, top -12 and bottom 3 give h/2 + 6 - 1.5, truncated to an int.
                ty = (int) (ty - fontMetrics.top / 2 - fontMetrics.bottom / 2);
                canvas.drawText(tipText, (layoutWidth >> 1), ty, paint);
            }

            // Thumb.
            Bitmap thumbBitmap = state == 2 ? failBitmap : (state == 3 ? successBitmap : startBitmap);
            // The thumb is drawn at position and centered vertically through cy - halfThumb.
            canvas.drawBitmap(thumbBitmap, position,
                    cy - halfThumb, null);
        }
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns false so the event is not consumed while touch is disabled.
        if (!touchable) {
            return false;
        }
        int x = (int) event.getX();
        int y = (int) event.getY();
        int w = getWidth();
        int h = getHeight();
        int cy = h / 2;

        switch (event.getAction()) {
            // A drag starts only when the press lands strictly inside the thumb's square, shifted
            // by leftMargin. Presses elsewhere on the track are consumed but do nothing.
            case MotionEvent.ACTION_DOWN:
                // 滑块区域，不是整个进度条
                if (x > position + leftMargin && x < position + halfThumb * 2 + leftMargin
                        && y > cy - halfThumb && y < cy + halfThumb) {
                    dragging = true;
                    state = 1;
                    if (listener != null) {
                        listener.onDragStart();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // onDragEnd fires only when a drag began on the thumb, while performClick runs on
                // every release.
                if (dragging && listener != null) {
                    listener.onDragEnd();
                }
                dragging = false;
                performClick();
                break;
            case MotionEvent.ACTION_MOVE:
                // A move is applied only while x keeps the thumb's center inside the inset bounds,
                // and outside them the last position is kept. For example, halfThumb 20,
                // leftMargin 6 and w 300 accept x from 26 to 274, which gives positions 0 to 248.
                if (dragging && x >= halfThumb + leftMargin && x <= w - halfThumb - leftMargin) {
                    position = x - halfThumb - leftMargin;
                    if (listener != null) {
                        // The reported progress is position * scale, truncated toward zero.
                        listener.onProgressChanged((int) (position * scale));
                    }
                    invalidate();
                }
                break;
        }
        // Consuming every event while touchable keeps the later MOVE and UP events coming to this
        // view.
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public void setListener(SeekListener listener) {
        this.listener = listener;
    }

    public void setMax(int max) {
        // The travel length is the layout width minus its height, that is, the track minus the
        // thumb's side. For example, max 200 over 400 - 40 pixels gives a scale of about 0.556.
        scale = max / (float) (layoutWidth - layoutHeight);
    }

    public void setProgress(int progress) {
        // Converts progress back to pixels by dividing by scale. While trackStart is still 0, each
        // call tries to set it again.
        position = (int) (progress / scale);
        if (trackStart == 0) {
            trackStart = position;
        }
        invalidate();
    }

    public void setTouchable(boolean touchable) {
        this.touchable = touchable;
    }

    /**
     * Called from onTouchEvent: start on a press on the thumb, progress on each accepted move, and
     * end on release after a drag.
     */
    public interface SeekListener {
        void onDragStart();

        void onDragEnd();

        void onProgressChanged(int progress);
    }
}
