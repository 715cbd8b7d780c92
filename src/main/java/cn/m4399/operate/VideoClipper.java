package cn.m4399.operate;

import java.util.Locale;

import cn.m4399.operate.result.ApiResult;

/** Cuts a part of a video into a new file with ffmpeg: from a start, for a length, both in ms. */
public class VideoClipper {
    /**
     * Only the latest clip is kept, so release stops that one.
     */
    private FfmpegTask task;

    public static void clip(String source, long startMs, long durationMs, String target, final Callback callback) {
        // Progress and finish are ignored, and only success or failure reaches the callback.
        new VideoClipper().clip(source, startMs, durationMs, target, new TaskCallback() {
            @Override
            public void onProgress(float progress) {
            }

            @Override
            public void onResult(boolean success, String message) {
                callback.onResult(success ? ApiResult.SUCCESS : ApiResult.FAILURE);
            }

            @Override
            public void onFinish() {
            }
        });
    }

    public FfmpegTask clip(String source, long startMs, final long durationMs, String target, TaskCallback callback) {
        // -ss before -i seeks the input, and -y overwrites the target. Example: startMs 1500 and
        // durationMs 4000 give -ss 1.500 -t 4.000.
        String[] command = {"-y", "-ss", seconds(startMs), "-i", source, "-t", seconds(durationMs), target};
        task = new FfmpegTask(command, new FfmpegTask.ProgressSource() {
            // The expected run time, taken as the clip's length, and the progress it runs up to.
            @Override
            public float getStartScale() {
                return durationMs;
            }

            @Override
            public float getEndScale() {
                return 1f;
            }
        });
        task.start(callback);
        return task;
    }

    /** Stops a clip that still runs. */
    public void release() {
        if (task != null) {
            task.cancel();
        }
    }

    private static String seconds(long ms) {
        // Locale.US keeps '.' as the decimal mark, which ffmpeg's time values need.
        return String.format(Locale.US, "%.3f", ms / 1000.0);
    }
}
