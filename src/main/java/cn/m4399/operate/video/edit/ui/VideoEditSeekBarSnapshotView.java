/*
 * Draws a horizontal strip of video thumbnails covering a time range, filling it from background
 * threads. reload cancels any running FrameLoader, creates a fixed thread pool if none is live,
 * and starts a new loader. The loader decodes one frame to work out how many frames fit the view's
 * width, fills a list with null slots, and splits the slot indices among pool tasks. Each task
 * decodes its frames into their slots and requests a redraw. onDraw reads the current loader's
 * list, so slots that are still null leave gaps, and detaching the view cancels the loader and
 * shuts the pool down.
 */
package cn.m4399.operate.video.edit.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class VideoEditSeekBarSnapshotView extends View {

    /**
     * Used as both the pool size and the stride that divides frame indices between tasks; for
     * example, 4 cores give 6 threads, so each task loads every sixth frame.
     */
    private static final int threadCount = Runtime.getRuntime().availableProcessors() + 2;

    private final Paint paint = new Paint();
    private String path;
    private int startTime, length;
    private FrameLoader loader;
    private ExecutorService executor;

    public VideoEditSeekBarSnapshotView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Synchronized with onDetachedFromWindow so the two never swap the loader and executor fields
     * at the same time. The old loader is only flagged, so its tasks stop at their next loop
     * check. Path and range are read at this moment, so setPath and setTimeRange must come first.
     * start runs prepareFrames on the calling thread, and that reads getWidth and getHeight, so
     * the view must already be laid out.
     */
    public synchronized void reload() {
        if (loader != null) {
            loader.cancel();
        }
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newFixedThreadPool(threadCount);
        }

        loader = new FrameLoader(path, startTime, length, threadCount, executor);
        loader.start();
    }

    public void setTimeRange(int start, int length) {
        startTime = start;
        this.length = length;
    }

    @Override
    protected synchronized void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (loader != null) {
            loader.cancel();
            loader = null;
        }
        if (executor != null) {
            // The field is set to null afterwards, so the next reload builds a fresh pool instead
            // of reusing the stopped one.
            executor.shutdownNow();
            executor = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Copied to a local because reload can replace the field from another thread while drawing
        // runs.
        final FrameLoader loader = this.loader;
        float left = 0;
        if (loader != null) {
            for (Bitmap bitmap : loader.frames) {
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, left, 0, paint);
                }
                // The x position advances even past an empty slot, so each decoded frame is drawn
                // at its own index position.
                left += loader.frameWidth;
            }
        }
    }

    public void setPath(@NonNull String path) {
        this.path = path;
        // A new path resets the range to zero, and start() loads nothing until a positive length
        // is set again.
        setTimeRange(0, 0);
    }

    private class FrameLoader {
        private final String path;
        private final long startUs, lengthUs;
        private final int threadCount;
        private final ExecutorService executor;

        private int frameCount;
        private float frameWidth;
        private float frameHeight;
        private long frameStepUs;
        /**
         * A copy-on-write list lets onDraw iterate while worker threads set slots.
         */
        private final List<Bitmap> frames = new CopyOnWriteArrayList<>();

        private final AtomicBoolean started = new AtomicBoolean(false);
        private final AtomicBoolean cancelled = new AtomicBoolean(false);

        public FrameLoader(String path, int startMs, int lengthMs, int threadCount, ExecutorService executor) {
            this.path = path;
            // The values are taken in milliseconds and stored in microseconds, as getFrameAtTime
            // takes them.
            startUs = toMicros(startMs);
            lengthUs = toMicros(lengthMs);
            this.threadCount = threadCount;
            this.executor = executor;
        }

        private long toMicros(int ms) {
            // Multiplying by a long literal keeps large millisecond values from overflowing int.
            return ms * 1000L;
        }

        private Bitmap scaleBitmap(Bitmap bitmap, float w, float h) {
            final Matrix matrix = new Matrix();
            final float scaleWidth = w / bitmap.getWidth();
            final float scaleHeight = h / bitmap.getHeight();
            matrix.setScale(scaleWidth, scaleHeight);
            // Scales to exactly w by h, so the frame's own aspect ratio is not kept when it
            // differs from the slot's.
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        private void prepareFrames() {
            final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(path);
            final Bitmap frame = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }

            final float h = getHeight();
            // A 1920x1080 frame in a 100px-tall view gives w ≈ 177.8; a 1000px-wide view then gets
            // 5 + 1 = 6 slots of 166.7px each, so the slots fill the width exactly and each frame
            // is squeezed slightly.
            final float w = h / frame.getHeight() * frame.getWidth();
            final int count = (int) (getWidth() / w) + 1;
            final float fw = getWidth() / (float) count;
            final float fh = h;
            frame.recycle();

            frameCount = count;
            frameWidth = fw;
            frameHeight = fh;
            // Frames are spread evenly over lengthUs, so frame i is taken at startUs + i * step.
            frameStepUs = (long) (lengthUs / (float) count);
        }

        private void extractFrames(int start, int end, int step) {
            final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(path);

            // Indices run from start to end inclusive with the pool stride, so no two tasks share
            // a slot.
            for (int i = start; !cancelled.get() && i <= end; i += step) {
                final Bitmap frame = retriever.getFrameAtTime(startUs + frameStepUs * i, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                if (frame == null) {
                    // No frame at this time, so its slot stays empty.
                    continue;
                }
                final Bitmap scaled = scaleBitmap(frame, frameWidth, frameHeight);
                // The slot already exists from submitTasks, so set replaces a null placeholder and
                // never grows the list.
                frames.set(i, scaled);
                // postInvalidate is used because this code runs on a pool thread.
                postInvalidate();
            }

            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        private void submitTasks() {
            // The list is filled with frameCount nulls first, so workers can set any index in any
            // order.
            frames.clear();
            Bitmap[] placeHolders = new Bitmap[frameCount];
            Arrays.fill(placeHolders, null);
            frames.addAll(Arrays.asList(placeHolders));

            // Each task loads every threadCount-th frame, starting at its own index
            for (int index = 0; index < threadCount; index++) {
                final int from = index;
                // Finds the highest index below frameCount that belongs to this task. With 6
                // threads and 14 frames, task 1 gets 12 + 1 = 13, while task 3 gets 15, which is
                // too large and drops to 9, so task 3 loads frames 3 and 9. When there are fewer
                // frames than threads, the extra tasks get a negative end and load nothing.
                int tempEnd = (frameCount / threadCount) * threadCount + index;
                if (tempEnd >= frameCount) {
                    tempEnd = tempEnd - threadCount;
                }
                final int end = tempEnd;
                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        extractFrames(from, end, threadCount);
                    }
                });
            }
        }

        public void start() {
            // Starts at most once per loader. With a zero or negative length nothing is prepared,
            // and the strip stays empty.
            if (started.compareAndSet(false, true) && lengthUs > 0) {
                prepareFrames();
                submitTasks();
            }
        }

        public void cancel() {
            // Only sets the flag, which workers check before each frame.
            cancelled.set(true);
        }
    }

}
