/*
 * Loads the library through FaceAuthFlow against an ApiServer started for each test, then has
 * RecordContainer cut a real recording into a clip. A second test serves a library body that the
 * loader drops. setUp also sets Build.CPU_ABI to arm64-v8a and clears FfmpegLoader's static loaded
 * flag. The ffmpeg and ffprobe tools, run as processes, build the source video and inspect the
 * clip.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Build;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import cn.m4399.operate.result.ApiResult;
import cn.m4399.operate.support.app.MessageDialog;
import cn.m4399.operate.video.record.container.RecordContainer;
import faceauth.FaceAuthFlow;
import standin.ApiServer;
import videoshare.VideoModel;

/** The ffmpeg library from the stand-in server (md5 checked, path stored), and a recording in clip mode stored as its last N seconds. */
@RunWith(RobolectricTestRunner.class)
public class FfmpegLoaderTest {
    private ApiServer server;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
        game = GameHost.start(false);
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "arm64-v8a");
        // A new process: no library loaded yet.
        ReflectionHelpers.<AtomicBoolean>getStaticField(FfmpegLoader.class, "loaded").set(false);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Runs a command with its stderr passed through and reads all of stdout before waitFor, so a
     * full pipe cannot stall the process. It fails on a non-zero exit. ISO-8859-1 turns each byte
     * into one char of the same value, which the pixel check relies on.
     */
    private static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            for (int b; (b = in.read()) != -1; ) {
                out.write(b);
            }
        }
        assertEquals(0, process.waitFor());
        return out.toString("ISO-8859-1");
    }

    @Test
    public void clipKeepsTheLastSecondsOnceTheLibraryLoads() throws Exception {
        // await runs the main looper until the callback fires, and success means the library
        // loaded.
        ApiResult loaded = GameHost.await(cb -> new FaceAuthFlow(game).verify(cb));
        assertTrue(loaded.isSuccess());
        assertTrue(new File(Prefs.getString("ffmpeg_so_path", "")).isFile());

        // A 5 s recording, 3 s of black then 2 s of white, in 2 s clip mode.
        RecordContainer recording = RecordContainer.getInstance();
        // ffmpeg writes 3 s of black and then 2 s of white at 64 × 64, straight to the path the
        // recorder would use.
        String source = recording.recordController.getOutputPath(true);
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "color=black:s=64x64:d=3", "-f", "lavfi", "-i",
                "color=white:s=64x64:d=2", "-filter_complex", "[0][1]concat", "-f", "mp4", source);
        // Robolectric's metadata retriever does not read files, so the 5000 ms duration is
        // registered for this path by hand.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        // With 5 s recorded and 2 s kept, the clip should run from 3 s to 5 s, which is all white.
        Prefs.putInt("key_select_duration_item", 2);
        // The latest path is read first so the wait can tell when a new video model appears.
        String before = latestPath(recording);
        recording.processRecordedVideo(game, source);
        // Advances the main looper by 1.1 s so that delayed main-thread steps can run.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        GameHost.until(() -> !latestPath(recording).equals(before));

        // The clip is stored as one of my videos and the recording is gone.
        String clip = latestPath(recording);
        assertFalse(new File(source).exists());
        // ffprobe prints only the duration in seconds, which is compared to 2 with 0.3 s of slack.
        double seconds = Double.parseDouble(run("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "csv=p=0", clip).trim());
        assertEquals(2.0, seconds, 0.3);
        // Its first frame is white: the clip starts where the last 2 s do.
        String firstPixel = run("ffmpeg", "-v", "error", "-i", clip, "-frames:v", "1", "-vf", "scale=1:1",
                "-f", "rawvideo", "-pix_fmt", "gray", "-");
        // Scaled to one gray pixel, the first frame gives a single byte: white lands above 200,
        // and black would be near the bottom of the range.
        assertTrue(firstPixel.charAt(0) > 200);
    }

    /**
     * Returning "" when no video exists lets the comparison in until work before any model is
     * made.
     */
    private static String latestPath(RecordContainer recording) {
        VideoModel latest = recording.recordController.getLatestModel();
        return latest == null ? "" : latest.getMp4Path();
    }

    @Test
    public void libraryWhoseMd5IsNotTheServersIsDroppedAndTheRetryDialogShows() throws Exception {
        // Every request under /so/ now gets a four-byte body instead of the library. ENDPOINTS is
        // static, so the finally block removes the entry for later tests.
        ApiServer.ENDPOINTS.put("/so/", call -> new byte[] {0x7f, 'E', 'L', 'F'});
        try {
            ApiResult[] result = new ApiResult[1];
            new FaceAuthFlow(game).verifyAndNotify(false, r -> result[0] = r);
            GameHost.until(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog);

            Dialog retry = ShadowDialog.getLatestDialog();
            assertTrue(retry.isShowing());
            assertEquals("", Prefs.getString("ffmpeg_so_path", ""));
            // The download was made, and dropped.
            assertEquals(0, new File(game.getFilesDir(), "ffmpeg").list().length);
            // Pressing the negative button closes the retry dialog and has to end the flow with a
            // failed result.
            retry.findViewById(ResUtils2.id("m4399_id_tv_negative")).performClick();
            GameHost.until(() -> result[0] != null);
            assertFalse(result[0].isSuccess());
        } finally {
            ApiServer.ENDPOINTS.remove("/so/");
        }
    }
}
