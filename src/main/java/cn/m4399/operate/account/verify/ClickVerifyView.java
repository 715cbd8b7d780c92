/*
 * Image view that records up to four taps, draws a numbered marker at each one, and reports them
 * to a PointsListener on the fourth tap. The points are kept in view pixels and are converted only
 * when reported, onto a 544 by 306 grid relative to the view's size. A new drawable clears the
 * points and restarts the numbering at 1. Taps after the fourth are ignored until then.
 */
package cn.m4399.operate.account.verify;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Click position captcha view.
 */
public class ClickVerifyView extends ImageView {
    /**
     * Holds Marker objects in view pixels, in tap order.
     */
    private final List points = new ArrayList();
    private final Paint paint = new Paint();
    /**
     * Pixels per dp and per sp, used for the marker radii and the text size.
     */
    final float density;
    final float scaledDensity;
    private PointsListener listener;
    /**
     * Marker numbers start at 1 and keep rising; setting a new image resets them and the point list.
     */
    int clickCount = 1;

    public ClickVerifyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClickVerifyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        scaledDensity = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, getResources().getDisplayMetrics());
        paint.setTextSize(14 * scaledDensity);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Draws a white circle of radius 10dp under a green 8.5dp disc, then centers the number.
     * Shifting the baseline by the mean of ascent and descent puts the middle of the glyphs at y.
     */
    private void drawMarker(Canvas canvas, int x, int y, int number) {
        paint.setColor(Color.WHITE);
        canvas.drawCircle(x, y, 10 * density, paint);
        paint.setColor(Color.parseColor("#27c089"));
        canvas.drawCircle(x, y, 8.5f * density, paint);
        paint.setColor(Color.WHITE);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        float fontY = y - (fontMetrics.ascent + fontMetrics.descent) / 2;
        canvas.drawText(String.valueOf(number), x, fontY, paint);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The super constructor may set an image before the fields are initialised.
        if (points != null) {
            points.clear();
            clickCount = 1;
            invalidate();
        }
    }

    public void addPoint(int x, int y, int index) {
        points.add(new Marker(x, y, index));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Object m : points) {
            Marker marker = (Marker) m;
            drawMarker(canvas, marker.x, marker.y, marker.index);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Once four points exist, further presses are consumed without effect.
            if (points.size() >= 4) {
                return true;
            }
            System.out.println(event.getX() + "," + (int) event.getY());
            // The post-increment numbers the markers 1, 2, 3, 4 in tap order.
            addPoint((int) event.getX(), (int) event.getY(), clickCount++);
            // The points are reported only at exactly four, so the listener fires once per image.
            // For example, a tap at (150, 100) in a 300 by 200 view becomes (272, 153).
            if (points.size() == 4 && listener != null) {
                List calculated = new ArrayList();
                for (Object m : points) {
                    Marker marker = (Marker) m;
                    // Multiplying before dividing keeps the integer result exact until the final
                    // truncation.
                    int x = marker.x * 544 / getWidth();
                    int y = marker.y * 306 / getHeight();
                    calculated.add(new Pair(x, y));
                }
                listener.onPointsSelected(calculated);
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public void setListener(PointsListener listener) {
        this.listener = listener;
    }

    public interface PointsListener {
        void onPointsSelected(List points);
    }

    /**
     * One tap: its position in view pixels and the number drawn on it.
     */
    static class Marker {
        int x;
        int y;
        int index;

        Marker(int x, int y, int index) {
            this.x = x;
            this.y = y;
            this.index = index;
        }
    }
}
