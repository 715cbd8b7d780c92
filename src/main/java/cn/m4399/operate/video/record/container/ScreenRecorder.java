/*
 * Records the screen into an MP4 file with H.264 video and, when the voice setting is on, AAC
 * audio from the microphone. The constructor measures the real display, scales it so its shorter
 * side is 480 or 720 pixels, and asks the device's AVC codecs for a size and frame rate they
 * accept, keeping the result as {width, height, fps}. setOutputPath must be called before start,
 * which builds the MediaRecorder and routes a MediaProjection virtual display into its input
 * surface. stop releases the display first, then stops and releases the recorder, leaving both
 * fields null so stop can run again.
 */
package cn.m4399.operate.video.record.container;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Range;
import android.view.WindowManager;

class ScreenRecorder {
    /**
     * Holds {width, height, frames per second}, fixed at construction and used for the encoder
     * size, the bit rate and the virtual display size.
     */
    private final int[] videoParams;
    private final int densityDpi;
    MediaRecorder recorder;
    VirtualDisplay virtualDisplay;
    String outputPath;

    public ScreenRecorder(Context context) {
        densityDpi = context.getResources().getDisplayMetrics().densityDpi;
        final DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRealMetrics(metrics);
        // Below Android 9 the shorter side is capped at 480 pixels, otherwise 720; e.g. a
        // 1080x2400 portrait screen on Android 10 becomes 720 wide and 720*2400/1080 = 1600 high.
        int max = Build.VERSION.SDK_INT < Build.VERSION_CODES.P ? 480 : 720;
        int height, width;
        // Scale screen by @max and keep ratio.
        if (metrics.heightPixels > metrics.widthPixels) {
            width = max;
            height = (int) (width * (metrics.heightPixels / (1f * metrics.widthPixels)));
        } else {
            height = max;
            width = (int) (height * (metrics.widthPixels / (1f * metrics.heightPixels)));
        }
        videoParams = chooseVideoSize(width, height);
    }

    /**
     * Scans every codec advertising AVC and returns the first whose capabilities accept the
     * requested size after each side is rounded down to the codec's alignment, with the frame rate
     * capped at 30. If none accepts it, the codec allowing the largest shrink factor (capped at 1)
     * is remembered and the size is scaled by that factor below.
     */
    private int[] chooseVideoSize(int width, int height) {
        MediaCodecInfo[] codecInfoArray = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();

        MediaCodecInfo.VideoCapabilities capabilities = null;
        double ratio = 0f;
        for (MediaCodecInfo codecInfo : codecInfoArray) {
            for (String type : codecInfo.getSupportedTypes()) {
                if (type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                    MediaCodecInfo.CodecCapabilities codecCapabilities =
                            codecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
                    if (codecCapabilities == null
                            || codecCapabilities.getVideoCapabilities() == null) {
                        continue;
                    }
                    MediaCodecInfo.VideoCapabilities videoCapabilities =
                            codecCapabilities.getVideoCapabilities();

                    final int widthUpper = videoCapabilities.getSupportedWidths().getUpper();
                    final int heightUpper = videoCapabilities.getSupportedHeights().getUpper();
                    // Check size and align.
                    final int w = width % videoCapabilities.getWidthAlignment() != 0
                            ? width - (width % videoCapabilities.getWidthAlignment())
                            : width;
                    final int h = height % videoCapabilities.getHeightAlignment() != 0
                            ? height - (height % videoCapabilities.getHeightAlignment())
                            : height;
                    // If the hardware supports it, return it directly.
                    if (widthUpper >= w && heightUpper >= h && videoCapabilities.isSizeSupported(w, h)) {
                        // Got frame rate.
                        final Range<Double> supportedFrameRatesFor =
                                videoCapabilities.getSupportedFrameRatesFor(w, h);
                        int rate = supportedFrameRatesFor.getUpper().intValue();
                        return new int[]{w, h, rate >= 30 ? 30 : rate};
                    }
                    // Find nearest smaller size if not supported.
                    final double r = Math.min(widthUpper / (1.0 * width), heightUpper / (1.0 * height));
                    if (r > ratio) {
                        ratio = Math.min(1, r);
                        capabilities = videoCapabilities;
                    }
                }
            }
        }

        // Continuing that example, 0.75 scales 720x1600 to 540x1200, and alignment 16 turns 540
        // into 528. If no AVC codec reported video capabilities, ratio stays 0 and the result is
        // {0, 0, 30}.
        int w = (int) (ratio * width);
        int h = (int) (ratio * height);
        int rate = 30;
        if (null != capabilities) {
            if (w % capabilities.getWidthAlignment() != 0) {
                w -= w % capabilities.getWidthAlignment();
            }
            if (h % capabilities.getHeightAlignment() != 0) {
                h -= h % capabilities.getHeightAlignment();
            }
            // Get frame rate.
            final Range<Double> supportedFrameRatesFor =
                    capabilities.getSupportedFrameRatesFor(w, h);
            rate = supportedFrameRatesFor.getUpper().intValue();
            rate = rate >= 30 ? 30 : rate;
        }
        return new int[]{w, h, rate};
    }

    ScreenRecorder start(MediaProjection mediaProjection) {
        // The voice flag is read at each start, so a change made in the settings dialog applies to
        // the next capture.
        boolean sound = RecordSettings.isVoiceEnabled();
        recorder = new MediaRecorder();
        if (sound) {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        }

        // MediaRecorder needs the sources set before the output format, and the format before the
        // output file, size and encoders; the audio encoder is set only when an audio source was.
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setOutputFile(outputPath);
        recorder.setVideoSize(videoParams[0], videoParams[1]);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        if (sound) {
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        }
        // Encoding rate is related to resolution and frame rate.
        int rate = 6 * (videoParams[0] * videoParams[1] * videoParams[2] / 30);
        recorder.setVideoEncodingBitRate(rate);
        recorder.setVideoFrameRate(videoParams[2]);

        // A failed prepare is only printed, and the method still goes on to create the virtual
        // display on the recorder's surface.
        try {
            recorder.prepare();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The virtual display uses the chosen video size and the real screen density, so the
        // captured frames match the encoder size.
        // From Android 14 (the target API) a capture needs a callback registered before it starts.
        mediaProjection.registerCallback(new MediaProjection.Callback() {
        }, new Handler(Looper.getMainLooper()));
        // AUTO_MIRROR makes the virtual display mirror the default display's contents into the
        // recorder's input surface.
        virtualDisplay = mediaProjection.createVirtualDisplay("op-recorder",
                videoParams[0], videoParams[1], densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                recorder.getSurface(), null, null);
        return this;
    }

    ScreenRecorder setOutputPath(String fullPath) {
        outputPath = fullPath;
        return this;
    }

    /**
     * The display is detached and released before the recorder stops, so no more frames are pushed
     * into its surface.
     */
    void stop() {
        if (null != virtualDisplay) {
            virtualDisplay.setSurface(null);
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (null != recorder) {
            // MediaRecorder.stop throws a RuntimeException when no valid data was recorded; in
            // that case the recorder is replaced by a new instance so the release call below has
            // an object to release.
            try {
                recorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
                recorder = null;
                recorder = new MediaRecorder();
            }
            // Stopped, release it.
            recorder.release();
            recorder = null;
        }
    }

}
