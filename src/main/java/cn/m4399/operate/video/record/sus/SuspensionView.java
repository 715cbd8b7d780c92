/*
 * Draws a small floating rounded control for screen recording on a canvas and turns taps on it
 * into ApiResult codes. The recording flag, fixed at construction, picks one of two faces. When
 * the flag is false, the view shows a clock fed by a one-second timer and a run icon. When it is
 * true, it shows a menu icon and a rotating icon, and an export tap plays a progress-ring, stretch
 * and text-expand animation. Sizes, bounds, icons and drawing scratch objects live in a
 * SuspensionState, which initLayout rebuilds and shares with the SuspensionWindow it creates.
 * ObjectAnimator drives the progress, scale, expand and rotate properties through the @Keep
 * setters, each of which redraws the view.
 */
package cn.m4399.operate.video.record.sus;

import cn.m4399.operate.result.ApiResult;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.annotation.Keep;
import androidx.annotation.RequiresApi;

import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.Stats;
import cn.m4399.operate.Callback;
import cn.m4399.operate.video.record.container.RecordContainer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ViewConstructor")
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
class SuspensionView extends View {
    /**
     * Never changes after construction; it decides the face drawn, the measured width and which
     * tap branch runs.
     */
    private final boolean recording;
    private final Paint paint;
    /**
     * Replaced by the state built in initLayout; drawing, measuring, the setters and the timer all
     * read through this field.
     */
    private SuspensionState state;
    /**
     * Counted up by the timer thread once per second and read on the main thread for the clock
     * text and the reported duration.
     */
    private int elapsedSeconds = 0;
    /**
     * Set while a recording is being finished or an export animation runs; it narrows the measured
     * width and changes what onDraw shows.
     */
    private boolean saving;
    /**
     * Set when an export tap starts and cleared only by startRotation; while it is set, handleTap
     * ignores every tap.
     */
    private boolean exporting;
    private ObjectAnimator rotateAnimator;
    private float rotation;
    /**
     * The rotation at the last redraw, used by setRotate to skip frames.
     */
    private float lastRotation;
    private float scale;
    private int progress;
    private float expand;
    private ScheduledExecutorService timer;

    SuspensionView(Context context, SuspensionState state, boolean recording) {
        super(context);
        this.recording = recording;
        this.state = state;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.WHITE);
    }

    /**
     * While saving, the three export stages are drawn in order, and each returns early outside its
     * own animation stage; otherwise the rotating icon is drawn.
     */
    private void drawFrame(Canvas canvas) {
        if (saving) {
            drawProgressRing(canvas);
            drawScaledBackground(canvas);
            drawSaveHint(canvas);
        } else {
            drawRotatingIcon(canvas);
        }
    }

    private void drawSaveHint(Canvas canvas) {
        // expand is 0 before its stage starts and -1 when it ends, and setExpand clears saving at
        // -1, so the hint only draws while the last animator runs.
        if (0 == expand || -1 == expand) {
            return;
        }
        // Once the stretch stage has reached its end value, scale is cleared so later frames stop
        // drawing the stretched background under the hint.
        if (scale == state.layout.runBounds.bottom) {
            scale = 0;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(ResUtils2.getColorId("m4399_color_primary")));
        // The box grows outward by expand on every side, and the text size grows by the same
        // number of pixels.
        canvas.drawRoundRect(
                state.layout.padding - expand,
                state.layout.padding - expand,
                state.layout.width + expand,
                state.layout.height + expand,
                state.layout.cornerRadius,
                state.layout.cornerRadius,
                paint);

        paint.setColor(Color.WHITE);
        paint.setTextSize(state.layout.textSize + expand);
        paint.getFontMetrics(state.drawState.fontMetrics);
        // ascent is negative, so subtracting half of descent plus ascent from y puts the text's
        // vertical middle on y.
        final float baseline =
                (state.drawState.fontMetrics.descent + state.drawState.fontMetrics.ascent) / 2f;
        final String start = ResUtils2.getString(ResUtils2.getStringId("m4399_record_suspension_dialog_anim_save"));
        canvas.drawText(start, (state.layout.width + state.layout.padding) >> 1,
                ((state.layout.height + state.layout.padding) >> 1) - baseline, paint);
    }

    private void drawProgressRing(Canvas canvas) {
        // 0 is the value before the ring stage and 101 is the animator's end value, so the ring
        // disappears as soon as the count passes 100.
        if (progress == 0 || progress == 101) {
            return;
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(ResUtils2.dpToPx(2));
        paint.setColor(getResources().getColor(ResUtils2.getColorId("m4399_color_primary")));
        // 初始状态居中
        final float radius = (int) ((state.layout.ringBounds.right
                - state.layout.ringBounds.left) / 2);
        final float canvasCenterX = state.layout.ringBounds.left + radius;
        final float canvasCenterY =
                ((state.layout.height + state.layout.padding) >> 1);
        // draw填充色背景
        canvas.drawCircle(canvasCenterX, canvasCenterY, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(getResources().getColor(ResUtils2.getColorId("m4399_ope_color_ffffff")));
        // draw进度条
        canvas.drawArc(state.layout.ringBounds, 90, progress * 360f / 100, false, paint);

        // 绘制进度条中间百分比字符
        String txt = progress * 100 / 100 + "%";
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);
        paint.setTextSize(state.layout.density * 9);
        paint.getFontMetrics(state.drawState.fontMetrics);
        final float y2 =
                (state.drawState.fontMetrics.descent + state.drawState.fontMetrics.ascent) / 2f;
        canvas.drawText(txt, state.layout.ringBounds.left + radius,
                state.layout.ringBounds.top + radius - y2, paint);
    }

    private void drawRotatingIcon(Canvas canvas) {
        // The bitmap is rotated about the pivot (centerX, centerX) in its own space and then moved
        // to stopBounds' top-left corner, so it turns in place.
        state.drawState.matrix
                .setRotate(rotation, state.layout.centerX, state.layout.centerX);
        state.drawState.matrix.postTranslate(state.layout.stopBounds.left,
                state.layout.stopBounds.top);
        canvas.drawBitmap(state.drawState.bitmap, state.drawState.matrix, null);
    }

    private void drawScaledBackground(Canvas canvas) {
        // Draw bg
        if (scale != 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(getResources().getColor(ResUtils2.getColorId("m4399_color_primary")));
            canvas.drawRoundRect(state.layout.ringBounds.left - scale, state.layout.ringBounds.top,
                    state.layout.ringBounds.right, state.layout.ringBounds.bottom,
                    state.layout.cornerRadius, state.layout.cornerRadius, paint);
        }
    }

    private void startExpandAnimation() {
        // The stages run one after another for one second each: the ring counts 0 to 101, the
        // background stretches left from 0 to runBounds.bottom, and the hint box grows to padding
        // and then falls to -1, which ends saving.
        state.drawState.animatorSet.playSequentially(
                // 进度圈
                ObjectAnimator.ofInt(this, "progress", 0, 101).setDuration(1000),
                // 背景框外扩
                ObjectAnimator
                        .ofFloat(this, "scale", 0, state.layout.runBounds.bottom)
                        .setDuration(1000),
                // 文字框外扩
                ObjectAnimator.ofFloat(this, "expand", 0, state.layout.padding, -1).setDuration(1000));
        state.drawState.animatorSet.start();
    }

    /**
     * Marks the view as saving so it re-measures to the narrow width and stops redrawing the
     * clock, stops the timer, and reports the elapsed time in milliseconds; for example, 42
     * seconds is sent as 42000.
     */
    private void finishRecording() {
        saving = true;
        requestLayout();
        if (null != timer) {
            timer.shutdownNow();
            timer = null;
        }

        // 上报录像时长
        final JSONObject data = new JSONObject();
        try {
            data.put("duration", ((long) elapsedSeconds) * 1000);
            Stats.report(76, String.valueOf(data));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Result codes are 1 for a left-half tap while saving or in the recording face, 2 when an
     * export starts, 3 when the clock face finishes a recording, and 4 when the clock face is
     * tapped while the container is not in state 4.
     */
    public void handleTap(int x, Callback callback) {
        if (exporting) {
            return;
        }

        ApiResult result;
        final RecordContainer container = RecordContainer.getInstance();
        if (saving || recording) {
            // The left half holds the menu icon in both faces; the result carries the recording
            // flag as the string "true" or "false".
            if (x < (state.layout.width / 2)) {
                result = new ApiResult(1, true,
                        String.valueOf(recording));
                callback.onResult(result);
                if (recording) {
                    rotateAnimator.cancel();
                }
                return;
            }
        }

        if (recording) {
            // Once an export starts, exporting makes later taps return at the top of the method
            // until startRotation clears it, so a second export cannot start.
            if (!saving && container.getState() == 4) {
                result = new ApiResult(2, true,
                        container.recordController.getRecordInfo(false));
                callback.onResult(result);

                saving = true;
                exporting = true;
                startExpandAnimation();
            }
        } else {
            if (container.getState() == 4) {
                // finishRecording runs before the result is built, so the timer is already stopped
                // when the caller receives the time text.
                finishRecording();
                result = new ApiResult(3, true,
                        state.drawState.timeText);
            } else {
                result = new ApiResult(4, true, "");
            }
            callback.onResult(result);
        }
    }

    /**
     * Builds a fresh SuspensionState in pixels from fixed dp sizes and drawables, stores it as
     * this view's state, and returns a window that shares the same state object. density is one sp
     * in pixels, so the 12-unit text follows the user's font scale.
     */
    public SuspensionWindow initLayout() {
        final Context context = ProviderRegistry.getInstance().getActivity();

        state = new SuspensionState();
        // Base size.
        state.layout.density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1f, context.getResources().getDisplayMetrics());
        state.layout.textSize = 12f * state.layout.density;
        paint.setTextSize(state.layout.textSize);
        // 录像+编辑框4dp内边距
        state.layout.width = ResUtils2.dpToPx(74);
        state.layout.height = ResUtils2.dpToPx(36);
        state.layout.cornerRadius = ResUtils2.dpToPx(24);
        state.layout.iconSize = ResUtils2.dpToPx(28);
        state.layout.padding = ResUtils2.dpToPx(4f);
        // Menu icon params
        state.layout.runBounds =
                new Rect(ResUtils2.dpToPx(10f), ResUtils2.dpToPx(8f),
                        ResUtils2.dpToPx(34f), ResUtils2.dpToPx(32f));
        // Stop icon params
        state.layout.stopBounds =
                new Rect(ResUtils2.dpToPx(40f), ResUtils2.dpToPx(8f),
                        ResUtils2.dpToPx(64f), ResUtils2.dpToPx(32f));
        // 进度条显示在中间，不考虑padding，外框是增加padding变大的，不影响位置
        state.layout.ringBounds =
                new RectF(new Rect(ResUtils2.dpToPx(36f), ResUtils2.dpToPx(4f),
                        ResUtils2.dpToPx(68f), ResUtils2.dpToPx(36f)));
        Drawable[] icons = new Drawable[]{
                ResUtils2.getDrawable(ResUtils2.getDrawableId("m4399_record_sus_edit_run")),
                ResUtils2.getDrawable(ResUtils2.getDrawableId("m4399_record_sus_edit_stop")),
                ResUtils2.getDrawable(ResUtils2.getDrawableId("m4399_record_sus_menu_more"))};
        state.drawState.icons = icons;
        // Index 0 is the run icon, whose bounds are set on each draw; index 1 sits at stopBounds,
        // and index 2, the menu icon, sits at runBounds.
        state.drawState.icons[1].setBounds(state.layout.stopBounds);
        state.drawState.icons[2].setBounds(state.layout.runBounds);

        // Load bitmap.
        state.drawState.bitmap =
                BitmapFactory.decodeResource(getResources(), ResUtils2.getDrawableId("m4399_record_sus_edit"));
        // Half the bitmap width serves as the rotation pivot in drawRotatingIcon.
        state.layout.centerX = state.drawState.bitmap.getWidth() / 2;

        return new SuspensionWindow(context, state, recording);
    }

    /**
     * Starts a fresh count from zero; startTimer shuts any old timer down first, so calling this
     * twice leaves a single timer.
     */
    public void reset() {
        // Reset
        saving = false;
        elapsedSeconds = 0;
        requestLayout();
        startTimer();
    }

    /**
     * Each call builds a new endless two-second linear turn, and the animator calls setRotate
     * through the "rotate" property.
     */
    public void startRotation() {
        exporting = false;
        // Rotate editing icon
        rotateAnimator = ObjectAnimator
                .ofFloat(this, "rotate", 0, 360).setDuration(2000);
        rotateAnimator.setInterpolator(new LinearInterpolator());
        rotateAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        rotateAnimator.setRepeatMode(ObjectAnimator.RESTART);
        rotateAnimator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draw background.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(ResUtils2.getColorId("m4399_ope_record_rect_bg")));
        // The background spans from padding to width and height, leaving a padding-wide margin on
        // each side inside the measured size, which adds padding.
        canvas.drawRoundRect(state.layout.padding, state.layout.padding, state.layout.width, state.layout.height,
                state.layout.cornerRadius, state.layout.cornerRadius, paint);

        if (recording) {
            // Draw menu
            state.drawState.icons[2].draw(canvas);
            drawFrame(canvas);
        } else {
            if (saving) {
                // Draw menu
                state.drawState.icons[2].draw(canvas);
                // Draw stop
                state.drawState.icons[1].draw(canvas);
            } else {
                paint.getFontMetrics(state.drawState.fontMetrics);
                paint.setColor(Color.WHITE);
                paint.setTextSize(state.layout.textSize);
                final float y =
                        (state.drawState.fontMetrics.descent + state.drawState.fontMetrics.ascent) / 2f;
                if (1 == elapsedSeconds) {
                    invalidate();
                }
                // Draw time
                canvas.drawText(state.drawState.timeText, ResUtils2.dpToPx(26),
                        ((state.layout.height + state.layout.padding) >> 1) - y, paint);
                // Draw run icon
                state.drawState.icons[0].setBounds(
                        new Rect(
                                state.layout.width - state.layout.iconSize,
                                ((state.layout.height - state.layout.iconSize) / 2)
                                        + state.layout.padding,
                                state.layout.width - state.layout.padding,
                                (state.layout.height + state.layout.iconSize) / 2));
                state.drawState.icons[0].draw(canvas);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The clock face is 74dp wide, and saving or the recording face use 68dp; the parent's
        // measure specs are ignored. The width is written into the shared layout so drawing
        // matches it.
        int width = !saving && !recording ? ResUtils2.dpToPx(74) : ResUtils2.dpToPx(68);
        state.layout.width = width;
        setMeasuredDimension(state.layout.width + state.layout.padding, state.layout.height + state.layout.padding);
    }

    public void startTimer() {
        // Shutdown the old timer task if necessary.
        if (null != timer) {
            timer.shutdownNow();
            timer = null;
        }

        // Start timer to update duration every second.
        timer = Executors.newSingleThreadScheduledExecutor();
        // Runs on the executor's own thread, so it redraws through postInvalidate and skips
        // redraws while saving. The text shows the count before the increment, so the first tick
        // shows zero.
        timer.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                state.drawState.timeText = RecordContainer.getInstance().recordController
                        .formatDuration((long) elapsedSeconds * 1000);
                if (!saving) {
                    postInvalidate();
                }
                // At 900 seconds the stop is handed to the container's thread with no delay; the
                // count then moves past 900, so this fires once per timer run.
                if (elapsedSeconds == 900) {
                    RecordContainer.getInstance().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            SuspensionManager.getInstance().onAction(5, "");
                            // 停止计时
                            finishRecording();
                        }
                    }, 0);
                }
                elapsedSeconds++;
            }
        }, 0, 1, TimeUnit.SECONDS);
    }

    @Keep
    public void setExpand(float expand) {
        this.expand = expand;
        // -1 is the last value of the expand stage, so reaching it ends saving and stops the icon
        // rotation.
        if (expand == -1) {
            saving = false;
            rotateAnimator.cancel();
        }
        invalidate();
    }

    @Keep
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Keep
    public void setRotate(float rotation) {
        this.rotation = rotation;
        // Redraw only at the start or end of a turn, or after advancing more than 20 degrees
        if (rotation == 0
                || lastRotation <= 0
                || lastRotation >= 335
                || lastRotation + 20 < rotation) {
            // For example, after a redraw at 100 degrees, 115 is skipped and 121 redraws; once the
            // last redraw is at 335 or above, every value redraws.
            lastRotation = rotation;
            invalidate();
        }
    }

    @Keep
    public void setScale(float scale) {
        this.scale = scale;
        invalidate();
    }

    /**
     * Shared between the view and its SuspensionWindow: Layout holds sizes and bounds in pixels,
     * and DrawState holds the icons, bitmap, clock text and reusable drawing objects.
     */
    static class SuspensionState {
        final Layout layout = new Layout();
        final DrawState drawState = new DrawState();

        static class DrawState {
            Drawable[] icons;
            Bitmap bitmap;
            /**
             * Written by the timer thread and read when drawing and when a tap finishes a
             * recording.
             */
            String timeText;
            Paint.FontMetrics fontMetrics = new Paint.FontMetrics();
            Matrix matrix = new Matrix();
            /**
             * A single set, reused by startExpandAnimation for the export stages.
             */
            AnimatorSet animatorSet = new AnimatorSet();
        }

        static class Layout {
            int width;
            int height;
            int iconSize;
            int cornerRadius;
            int padding;
            float density;
            float textSize;
            Rect runBounds;
            Rect stopBounds;
            RectF ringBounds;
            int centerX;
        }
    }
}
