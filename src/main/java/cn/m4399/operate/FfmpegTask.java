/*
 * Runs an ffmpeg command through Ffmpeg and blocks until it exits, while a ticker on the main
 * thread moves the task's progress over time. execute starts the ticker, starts the command and
 * waits on its id, then stops the ticker. It returns the exit code, the elapsed milliseconds and
 * an optional log file path. cancel uses the id saved from exec, so it only acts once exec has
 * returned a positive id.
 */
package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import cn.m4399.operate.ffmpeg.Ffmpeg;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/** Wrap ffmpeg execution into {@link BaseTask} */
public class FfmpegTask extends BaseTask {
    private final String[] command;
    private final ProgressSource progressSource;
    /**
     * Set by execute and 0 before that, so cancel does nothing until the command has started.
     */
    private int execId;

    public FfmpegTask(String[] command, ProgressSource progressSource) {
        this.command = command;
        this.progressSource = progressSource;
    }

    private File getTempDir() {
        // Log files go in m4399_temp under the app's files directory, which is created on each
        // call if it is missing.
        File tempDir = new File(AppContext.get().getFilesDir(), "m4399_temp");
        FileUtils.mkdirs(tempDir);
        return tempDir;
    }

    private String createTempLogFile() {
        try {
            return File.createTempFile("ffmpeg_cmd_", ".log", getTempDir()).toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Null means the command runs without a log file.
        return null;
    }

    public void cancel() {
        if (execId > 0) {
            Ffmpeg.cancel(execId);
        }
    }

    @Override
    protected TaskResult execute(TaskEnv env) {
        final long startTime = SystemClock.elapsedRealtime();
        // A log file is made only when logging is enabled, and it is still null if creating it
        // failed.
        final String logFile = Logger2.isEnabled() ? createTempLogFile() : null;
        final ProgressTicker progressTicker =
                new ProgressTicker(
                        progressSource.getStartScale(), progressSource.getEndScale(), env);

        progressTicker.start();

        // Start ffmpeg and wait for the result.
        execId = Ffmpeg.exec(command, logFile);
        // A non-positive id counts as a failed start and gives exit code -1 without waiting.
        int exitCode = execId > 0 ? Ffmpeg.waitFor(execId) : -1;
        if (logFile != null) {
            Logger2.attachLog(FileUtils.toLogName(logFile));
        }

        // Clears the shared flag. Each ticker posted on the main thread sees it on its next run
        // and stops reposting itself.
        progressTicker.stop();

        long duration = SystemClock.elapsedRealtime() - startTime;
        if (Logger2.isEnabled()) {
            Logger2.debug("duration:%d", duration);
        }
        return new TaskResult(exitCode, duration, logFile);
    }

    public interface ProgressSource {
        float getStartScale();

        float getEndScale();
    }

    /**
     * Simulate the progress, first animate it to almost completed, let it appear to be being
     * decoded.
     */
    protected static class ProgressTicker {
        private static final Handler mainHandler = new Handler(Looper.getMainLooper());
        /**
         * Written by start and stop and read by every tick on the main thread. The atomic flag
         * keeps the change visible there.
         */
        private final AtomicBoolean running = new AtomicBoolean(false);
        /**
         * Fed from the start scale, this is the time in milliseconds over which ElapsedTicker's
         * progress climbs to maxProgress.
         */
        private final float durationMs;
        private final float maxProgress;
        private final TaskEnv env;

        public ProgressTicker(float startScale, float endScale, TaskEnv env) {
            this.durationMs = startScale;
            this.maxProgress = endScale;
            this.env = env;
        }

        public void start() {
            running.set(true);

            // Elapsed-time progress up to 94%, then small steps up to 99%.
            mainHandler.post(
                    new ElapsedTicker(
                            new ProgressListener() {
                                @Override
                                public void onProgress(float progress) {
                                    // When ElapsedTicker passes 0.94, it hands that value here and
                                    // IncrementTicker continues from it.
                                    new IncrementTicker(
                                            new ProgressListener() {
                                                @Override
                                                public void onProgress(float progress) {
                                                    // Running past 0.99 ends in a no-op, so the progress
                                                    // keeps its last value until stop.
                                                    new NoopTicker(null).run();
                                                }
                                            },
                                            progress)
                                            .run();
                                }
                            }));
        }

        public void stop() {
            running.set(false);
        }

        private interface ProgressListener {
            void onProgress(float progress);
        }

        private static abstract class CallbackRunnable implements Runnable {
            private final ProgressListener listener;

            public CallbackRunnable(ProgressListener listener) {
                this.listener = listener;
            }

            protected void notifyProgress(float progress) {
                if (null != listener) {
                    listener.onProgress(progress);
                }
            }
        }

        /**
         * Advances the progress by a small step on each tick until 99%.
         */
        private class IncrementTicker extends CallbackRunnable {
            float progress;

            public IncrementTicker(ProgressListener listener, float progress) {
                super(listener);
                this.progress = progress;
            }

            @Override
            public void run() {
                if (running.get()) {
                    // Each 33 ms tick adds this step. Starting from 0.94, it takes about 1818
                    // ticks, roughly one minute, to pass 0.99.
                    float steps = 2.7500006e-05F;
                    progress += steps;
                    // The value past 0.99 is never set on env; it is only passed to the listener.
                    if (progress <= 0.99f) {
                        env.setProgress(progress);
                        mainHandler.postDelayed(this, 33);
                    } else {
                        notifyProgress(progress);
                    }
                }
            }
        }

        /** Progress based on the elapsed time, up to 94%. */
        private class ElapsedTicker extends CallbackRunnable {
            final long startTime;

            public ElapsedTicker(ProgressListener listener) {
                super(listener);
                this.startTime = SystemClock.elapsedRealtime();
            }

            @Override
            public void run() {
                if (running.get()) {
                    long duration = SystemClock.elapsedRealtime() - startTime;
                    // Example: with maxProgress 1 and durationMs 10000, progress is 0.5 after 5000
                    // ms and passes 0.94 after 9400 ms.
                    float progress = maxProgress * duration / durationMs;
                    if (progress <= 0.94f) {
                        env.setProgress(progress);
                        mainHandler.postDelayed(this, 33);
                    } else {
                        // Hands over exactly 0.94 rather than the overshooting value, so the
                        // increment phase starts from the same point.
                        notifyProgress(0.94f);
                    }
                }
            }
        }

        /** A ticker that does nothing. */
        private static class NoopTicker extends CallbackRunnable {
            public NoopTicker(ProgressListener listener) {
                super(listener);
            }

            @Override
            public void run() {}
        }
    }
}
