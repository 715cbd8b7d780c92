/*
 * Exercises the trim editor end to end. A real ffmpeg process writes a 4-second clip, and the
 * Robolectric shadows are given the duration, frame and disk figures that the editor reads.
 * ShareHelper.share then opens OperateActivity, and the test fires the surface callbacks, waits
 * for the ffmpeg library load, moves the start handle and confirms the exit dialog. It then waits
 * until the record controller can find the output path, and checks the trimmed file, the untouched
 * input, the draft entry and that the page is finishing. An ffmpeg executable must be on the
 * machine's path.
 */
package cn.m4399.operate.video.edit.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import cn.m4399.operate.FfmpegLoader;
import cn.m4399.operate.GameHost;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.ShareHelper;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.video.record.container.RecordContainer;
import standin.ApiServer;

/** The trim editor, opened as the floating control's "edit" opens it (ShareHelper): a trim kept on exit is a draft. */
@RunWith(RobolectricTestRunner.class)
public class VideoEditFragmentTest {
    private ApiServer server;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
        game = GameHost.start(false);
        // Before each test the device reports an arm64-v8a ABI and the static loaded flag is reset
        // to false. This way the later wait for the flag only passes once this test's own load
        // sets it again.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "arm64-v8a");
        ReflectionHelpers.<AtomicBoolean>getStaticField(FfmpegLoader.class, "loaded").set(false);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void trimKeptOnExitWritesTheClipAndADraft() throws Exception {
        File dir = game.getFilesDir();
        String input = new File(dir, "rec.mp4").getPath();
        String output = new File(dir, "cut.mp4").getPath();
        // Builds a 4-second 64x64 red clip from lavfi. -y overwrites a leftover rec.mp4, and
        // inheritIO sends ffmpeg's errors to the test output.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "color=red:s=64x64:d=4", input)
                .inheritIO().start();
        // A non-zero exit fails the test here, before any editor code runs on a missing or partial
        // input.
        assertEquals(0, ffmpeg.waitFor());
        // What the device's player and retriever would read off the files.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(input), new ShadowMediaPlayer.MediaInfo(4000, 0));
        // Gives the retriever one 16x16 frame at time 0 of the input.
        ShadowMediaMetadataRetriever.addFrame(input, 0, Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
        // 3000 ms equals the 4000 ms source minus the 1000 ms start handle set below.
        ShadowMediaMetadataRetriever.addMetadata(output, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        // Registers 90000 of 100000 blocks as free and available for the files directory, so
        // disk-space queries there report room.
        ShadowStatFs.registerStats(dir, 100000, 90000, 90000);

        ShareHelper.share(game, input, output);
        ActivityController<OperateActivity> page = Robolectric.buildActivity(OperateActivity.class,
                shadowOf(game).getNextStartedActivity()).setup();
        SurfaceView surface = page.get().findViewById(ResUtils2.id("m4399_ope_id_sv_video"));
        // Robolectric's fake surface holder never fires its callbacks on its own, so each
        // registered callback is handed surfaceCreated by hand.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        // The ffmpeg library loads as the editor opens.
        GameHost.until(() -> ReflectionHelpers.<AtomicBoolean>getStaticField(FfmpegLoader.class, "loaded").get());
        // The player prepares and the seek bar lays out its range.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        VideoEditSeekBarView seekBar = page.get().findViewById(ResUtils2.id("m4399_ope_id_sb_seek_bar"));
        // The player drags the start handle 1 s in.
        seekBar.setStartTime(1000);

        page.get().onBackPressed();
        // The positive button of the dialog raised by back keeps the trim.
        ShadowDialog.getLatestDialog().findViewById(ResUtils2.id("m4399_id_tv_positive")).performClick();
        RecordContainer recording = RecordContainer.getInstance();
        // The clip is written off the main thread; polling until the controller indexes the output
        // orders the file and draft checks after it.
        GameHost.until(() -> recording.recordController.findByPath(output) != null);

        assertTrue(new File(output).length() > 0);
        assertTrue(new File(input).exists());
        assertTrue(Arrays.stream(recording.recordController.getDrafts())
                .anyMatch(draft -> output.equals(draft.getMp4Path())));
        assertTrue(page.get().isFinishing());
    }
}
