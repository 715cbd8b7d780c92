/*
 * Lays out a trim bar: a scrollable thumbnail strip under a slider with start and end handles, a
 * current-time indicator and a time label. Times map linearly to pixels through rangeStart,
 * rangeLength and the strip width. The start, end and current times are never stored; they are
 * read back from the slider's margins and width and from on-screen positions. setRange resets the
 * slider and sets pendingLayout, and the next onLayout applies the full range, scrolls to its
 * start and loads the thumbnails, because those steps need measured sizes. Dragging a handle
 * resizes the slider. Lifting a handle or scrolling moves the indicator and reports the current
 * time through OnChangedListener.
 */
package cn.m4399.operate.video.edit.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.ResUtils2;

import java.util.Locale;

public class VideoEditSeekBarView extends LinearLayout {
    private VideoEditHorizontalScrollView scrollView;
    private FrameLayout container;
    private RelativeLayout rangeLayout;
    private TextView timeText;
    private VideoEditSeekBarSnapshotView snapshotView;
    private View sliderView;
    private FrameLayout startHandle;
    private FrameLayout endHandle;
    private Button currentIndicator;
    private int rangeStart, rangeLength, minDuration;
    /**
     * Set by setRange and cleared in onLayout after initRange has run with measured views.
     */
    private boolean pendingLayout = false;

    private OnChangedListener changedListener;

    public interface OnChangedListener {
        void onChanged(int currentTime, boolean fromUser);
    }

    public VideoEditSeekBarView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoEditSeekBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * clampWidth(0) raises the width to the minimum span plus both handles, so a new range starts
     * with the smallest selection at the left edge; initRange later widens it with setEndTime.
     */
    private void resetSelection() {
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) sliderView.getLayoutParams();
        layoutParams.leftMargin = 0;
        layoutParams.setMarginStart(0);
        int width = clampWidth(0);
        layoutParams.width = width;
        sliderView.setLayoutParams(layoutParams);
    }

    private void updateTimeText() {
        final int start = getStartTime();
        final int end = getEndTime();
        final int current = getCurrentTime();
        // Shows the time elapsed inside the selection, held between 0 and the selection's length;
        // for example, start 2000, end 12000 and current 15000 show 00:10/00:10.
        int currentTime = current - start;
        final int duration = end - start;
        currentTime = Math.max(currentTime, 0);
        currentTime = Math.min(currentTime, duration);
        timeText.setText(formatTime(currentTime) + "/" + formatTime(duration));
    }

    private void resizeSelectionEnd(int dx) {
        final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) sliderView.getLayoutParams();
        // Starts from the measured width rather than lp.width, so it depends on the last layout
        // pass.
        final int width = sliderView.getWidth();
        int newWidth = width + dx;
        newWidth = clampWidth(newWidth);
        lp.width = newWidth;
        sliderView.setLayoutParams(lp);
        updateTimeText();
    }

    /**
     * A positive dx shrinks the slider and moves its left edge right by the same amount, so the
     * right edge at leftMargin + oldWidth stays put. The width is recomputed from the clamped
     * margin, so it can end up smaller than the clamped width. Example: margin 0, width 300, dx 50
     * gives width 250 and margin 50, and the right edge stays at 300.
     */
    private void resizeSelectionStart(int dx) {
        final int oldWidth = sliderView.getWidth();
        final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) sliderView.getLayoutParams();
        int newWidth = oldWidth - dx;
        newWidth = clampWidth(newWidth);
        int lm = oldWidth + lp.leftMargin - newWidth;
        lm = clampLeftMargin(lm);
        lp.width = lp.leftMargin + oldWidth - lm;
        lp.leftMargin = lm;
        lp.setMarginStart(lm);
        sliderView.setLayoutParams(lp);
        updateTimeText();
    }

    private int clampLeftMargin(int newLeftMargin) {
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) snapshotView.getLayoutParams();
        // The leftmost allowed margin puts the start handle just left of the strip, so its inner
        // edge lines up with the strip's start.
        return Math.max(newLeftMargin, rlp.leftMargin - startHandle.getWidth());
    }

    private int clampWidth(int w) {
        final int extraWidth = startHandle.getWidth() + endHandle.getWidth();
        // The selection spans at least minDuration worth of pixels and at most the whole strip.
        // The handle widths are added because they sit outside the selected span.
        w = Math.max(w, durationToPx(minDuration) + extraWidth);
        w = Math.min(w, snapshotView.getWidth() + extraWidth);
        return w;
    }

    private void setRangeWidth(int time) {
        final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) rangeLayout.getLayoutParams();
        // The range layout's width comes from clampScale, so long clips are stretched beyond the
        // visible area and must be scrolled.
        layoutParams.width = timeToRangeWidth(time);
        rangeLayout.setLayoutParams(layoutParams);
    }

    private int timeToPixel(int time) {
        return durationToPx(time - rangeStart);
    }

    private void scrollAndNotify(int dx, boolean fromUser) {
        scrollView.setSuppressScrollCallback(true);
        scrollView.scrollBy(dx, 0);
        notifyChanged(fromUser);
    }

    /**
     * Gives the pixel distance from the strip's left edge to the indicator's left edge, measured
     * on screen so the current scroll position is included.
     */
    private int getCurrentOffset() {
        final int l1[] = new int[2];
        snapshotView.getLocationOnScreen(l1);

        final int l2[] = new int[2];
        currentIndicator.getLocationOnScreen(l2);

        return l2[0] - l1[0];
    }

    /**
     * Gives the slider's inner right edge relative to the strip, which is its right edge minus the
     * end handle, minus the strip's margin.
     */
    private int getEndOffset() {
        final RelativeLayout.LayoutParams lpSliderView = (RelativeLayout.LayoutParams) sliderView.getLayoutParams();
        final RelativeLayout.LayoutParams lpSnapshot = (RelativeLayout.LayoutParams) snapshotView.getLayoutParams();
        final int endHandleWidth = endHandle.getWidth();
        return lpSliderView.leftMargin + sliderView.getWidth() - endHandleWidth - lpSnapshot.leftMargin;
    }

    /**
     * Gives the slider's inner left edge relative to the strip, which is its margin plus the start
     * handle, minus the strip's margin.
     */
    private int getStartOffset() {
        final RelativeLayout.LayoutParams lpSliderView = (RelativeLayout.LayoutParams) sliderView.getLayoutParams();
        final RelativeLayout.LayoutParams lpSnapshot = (RelativeLayout.LayoutParams) snapshotView.getLayoutParams();
        final int startHandleWidth = startHandle.getWidth();
        return lpSliderView.leftMargin + startHandleWidth - lpSnapshot.leftMargin;
    }

    private void notifyChanged(boolean fromUser) {
        final int pos = getCurrentTime();
        updateTimeText();
        if (changedListener != null) {
            changedListener.onChanged(pos, fromUser);
        }
    }

    /**
     * A 1000px strip covering 60000 ms from 5000 maps 250px to 5000 + 15000 = 20000; fractions of
     * a millisecond are truncated.
     */
    private int pxToTime(int px) {
        final float pxDiff = (float) px / snapshotView.getWidth();
        final int timeDiff = (int) (pxDiff * rangeLength);
        return rangeStart + timeDiff;
    }

    /**
     * Gives the milliseconds that one visible width shows: the duration divided by a scale held
     * between 1 and 10, but never less than 10000. For example, 60000 gives scale 6 and 10000 ms,
     * 200000 gives scale 10 and 20000 ms, and 5000 gives 10000 ms.
     */
    private float clampScale(int duration) {
        float scale = duration / 10000f;
        scale = Math.max(1, scale);
        scale = Math.min(scale, 10);
        return Math.max(duration / scale, 10000f);
    }

    private int timeToRangeWidth(int time) {
        final int leftW = startHandle.getWidth();
        final int rightW = endHandle.getWidth();
        final float visibleDuration = clampScale(time);
        final float maxScrollW = (scrollView.getWidth() - leftW - rightW);
        // A 60000 ms range with a 600px inner width gives 6 × 600 = 3600px plus the handles, and a
        // 5000 ms clip fills half the inner width.
        return (int) (time / visibleDuration * maxScrollW) + leftW + rightW;
    }

    private void initViews() {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(ResUtils2.layoutId("m4399_ope_video_edit_view"), this, true);

        scrollView = findViewById(ResUtils2.id("m4399_ope_id_hsv_layout"));
        container = findViewById(ResUtils2.id("m4399_ope_id_fl_layout"));
        rangeLayout = findViewById(ResUtils2.id("m4399_ope_id_rl_layout"));
        timeText = findViewById(ResUtils2.id("m4399_ope_id_tv_time_text"));
        snapshotView = findViewById(ResUtils2.id("m4399_ope_id_sbsv_snapshot"));
        sliderView = findViewById(ResUtils2.id("m4399_ope_id_v_slider"));
        startHandle = findViewById(ResUtils2.id("m4399_ope_id_fl_slider_start"));
        endHandle = findViewById(ResUtils2.id("m4399_ope_id_fl_slider_end"));
        currentIndicator = findViewById(ResUtils2.id("m4399_ope_id_btn_slider_current"));

        startHandle.setOnTouchListener(new DragTouchListener() {
            @Override
            protected void onDrag(float dx, float dy) {
                if (dx != 0) {
                    resizeSelectionStart((int) dx);
                }
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Keeps the scroll view from taking over the gesture while a handle is dragged.
                scrollView.requestDisallowInterceptTouchEvent(true);
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            // Posted so it runs after the last resize has been laid out; it
                            // scrolls by the gap between the indicator and the new start, which
                            // puts the indicator on it.
                            scrollAndNotify(getStartOffset() - getCurrentOffset(), true);
                        }
                    });
                }
                return super.onTouch(v, event);
            }
        });

        endHandle.setOnTouchListener(new DragTouchListener() {
            @Override
            protected void onDrag(float dx, float dy) {
                if (dx != 0) {
                    resizeSelectionEnd((int) dx);
                }
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                scrollView.requestDisallowInterceptTouchEvent(true);
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            // Same as for the start handle, but moves the indicator to the new end
                            // edge.
                            scrollAndNotify(getEndOffset() - getCurrentOffset(), true);
                        }
                    });
                }
                return super.onTouch(v, event);
            }
        });

        final VideoEditHorizontalScrollView.OnScrollChangeListener scrollChangeListener = new VideoEditHorizontalScrollView.OnScrollChangeListener() {
            @Override
            public void onScrolled(View v, int deltaX, int deltaY, int oldScrollX, int oldScrollY) {
                // Keep the current indicator between the start and end handles
                final int oldScrollCenterX = getCurrentOffset();
                final int leftBound = getStartOffset();
                final int rightBound = getEndOffset();
                final int newScrollCenterX = deltaX - oldScrollX + oldScrollCenterX;

                int dx = 0;
                if (newScrollCenterX < leftBound) {
                    dx = leftBound - oldScrollCenterX;
                } else if (newScrollCenterX > rightBound) {
                    dx = rightBound - oldScrollCenterX;
                }

                if (dx != 0) {
                    // The correction is added to deltaX, so the indicator ends on the bound that
                    // was crossed.
                    int distance = deltaX + dx;
                    scrollView.smoothScrollTo(distance, deltaY);
                    scrollView.smoothScrollTo(distance, deltaY);
                } else {
                    notifyChanged(true);
                }
            }
        };

        scrollView.setOnScrollChangeListener(scrollChangeListener);
    }

    /**
     * Inverse of pxToTime without the start offset: on the strip above, 15000 ms gives 250px.
     */
    private int durationToPx(int duration) {
        return (int) (((float) duration / rangeLength) * snapshotView.getWidth());
    }

    /**
     * Moves the start to the range start and the end to the range end, so the selection spans
     * everything. Then the indicator goes to the start and the thumbnails load for the
     * now-measured strip. It runs from onLayout because every step reads view widths.
     */
    private void initRange() {
        setStartTime(rangeStart);
        setEndTime(rangeStart + rangeLength);
        scrollToTime(rangeStart);
        snapshotView.reload();
        updateTimeText();
    }

    private String formatTime(int milliseconds) {
        // Rounds to whole seconds first; 3725400 ms becomes 3725 s and shows 1:02:05, and 59600 ms
        // rounds up to 60 s and shows 01:00.
        int seconds = Math.round(milliseconds / 1000f);
        final int minutes = seconds / 60;
        final int hours = minutes / 60;
        seconds = seconds % 60;

        if (hours > 0) {
            return String.format(Locale.CHINA, "%d:%02d:%02d", hours, minutes % 60, seconds);
        } else {
            return String.format(Locale.CHINA, "%02d:%02d", minutes % 60, seconds);
        }
    }

    public void setStartTime(int time) {
        // Only times from the range start up to the current end are accepted. The pixel gap is
        // applied like a drag, so the width and margin clamps still hold.
        if (time >= rangeStart && time <= getEndTime()) {
            final int px = timeToPixel(time) - getStartOffset();
            resizeSelectionStart(px);
        }
    }

    public int getCurrentTime() {
        return pxToTime(getCurrentOffset());
    }

    public void setRange(int start, int length, int minDuration) {
        this.minDuration = minDuration;
        // The minimum span is updated even when the range itself is unchanged.
        boolean changed = (start != rangeStart || length != rangeLength);
        // The snapshot view gets the new range here, but it reloads only in initRange during the
        // next layout.
        if (changed) {
            rangeStart = start;
            rangeLength = length;
            resetSelection();
            setRangeWidth(length);
            pendingLayout = true;
            snapshotView.setTimeRange(start, length);

        }
    }

    @Nullable
    public OnChangedListener getOnChangedListener() {
        return changedListener;
    }

    public int getEndTime() {
        return pxToTime(getEndOffset());
    }

    public int getStartTime() {
        return pxToTime(getStartOffset());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Padding of half the view's width on each side lets either end of the strip scroll to the
        // middle of the view.
        final int halfWidth = (r - l) / 2;
        container.setPadding(halfWidth, 0, halfWidth, 0);
        super.onLayout(changed, l, t, r, b);
        if (pendingLayout) {
            initRange();
            pendingLayout = false;
        } else {
            updateTimeText();
        }
    }

    public void setOnChangedListener(@Nullable OnChangedListener onChangedListener) {
        this.changedListener = onChangedListener;
    }

    public void setPath(@NonNull String path) {
        snapshotView.setPath(path);
    }

    public boolean isEndMoved() {
        // Compares the end time read back from pixels exactly against the range end.
        return getEndTime() != rangeStart + rangeLength;
    }

    public void scrollToTime(int time) {
        // Scrolls by the pixel gap between the target and the indicator, and reports it with
        // fromUser false.
        if (time >= rangeStart && time <= rangeStart + rangeLength) {
            final int px = timeToPixel(time) - getCurrentOffset();
            scrollAndNotify(px, false);
        }
    }

    public boolean isStartMoved() {
        return getStartTime() != rangeStart;
    }

    public void setEndTime(int time) {
        // Only times from the current start up to the range end are accepted, and the gap is
        // applied through resizeSelectionEnd's clamp.
        if (time >= getStartTime() && time <= rangeStart + rangeLength) {
            int px = timeToPixel(time) - getEndOffset();
            resizeSelectionEnd(px);
        }
    }

    /**
     * Turns raw screen positions into movement deltas; raw coordinates are used because the handle
     * being dragged moves itself.
     */
    private static abstract class DragTouchListener implements View.OnTouchListener {

        private float lastX, lastY;

        protected abstract void onDrag(float dx, float dy);

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            final float x = event.getRawX();
            final float y = event.getRawY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    final float dx = x - lastX;
                    final float dy = y - lastY;
                    if (dx != 0 || dy != 0) {
                        onDrag(dx, dy);
                    }
                    break;
                }
                // ACTION_UP and other actions return without storing the position, so the next
                // gesture's deltas start from its own ACTION_DOWN.
                default:
                    return true;
            }
            lastX = x;
            lastY = y;

            return true;
        }

    }

}
