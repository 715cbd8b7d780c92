/*
 * Checks "my video": two recordings are stored through the VideoCache, and the menu badge must
 * read 2. The list page opens from the menu; in edit mode the item at position 1 is selected and
 * deleted after confirmation. The adapter, the store and the file system must all then hold just
 * the other recording. The asserts show the grid lists the newer recording first.
 */
package cn.m4399.operate.video.record.videolist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.concurrent.TimeUnit;

import cn.m4399.operate.ContainerHelper;
import cn.m4399.operate.GameHost;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.video.record.container.RecordContainer;
import standin.ApiServer;
import videoshare.VideoCache;

/** My videos: the menu's "my video" lists the stored recordings; the selected ones are deleted. */
@RunWith(RobolectricTestRunner.class)
public class MyVideoListTest {
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void listShowsStoredVideosAndDeletesSelected() throws Exception {
        Activity game = GameHost.start(false);
        RecordContainer.getInstance().markFinished();
        VideoCache store = RecordContainer.getInstance().recordController;
        // Without free space registered for the video directory, storing the recordings could be
        // refused.
        ShadowStatFs.registerStats(store.ensureVideoDir(), 100000, 90000, 90000);
        String first = recording(store);
        // A real pause between the two so their creation times differ and the list order is fixed:
        // the later one comes first.
        Thread.sleep(5);
        String second = recording(store);

        ContainerHelper.resumeIfShown(game);
        click(ShadowDialog.getLatestDialog(), "m4399_id_tv_positive");
        Dialog menu = ShadowDialog.getLatestDialog();
        View myVideos = view(menu, "m4399_ope_id_record_menu_my_video");
        assertEquals("2", ((TextView) myVideos.findViewById(ResUtils2.id("m4399_record_id_menu_prompt"))).getText().toString());
        click(menu, "m4399_ope_id_record_menu_my_video");
        OperateActivity page = Robolectric.buildActivity(OperateActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();

        GridView grid = page.findViewById(ResUtils2.id("m4399_record_video_grid_videos"));
        assertEquals(2, grid.getAdapter().getCount());
        // The 4200 ms duration from recording() shows as 00:04, the 0.2 s being dropped.
        assertEquals("00:04", ((TextView) grid.getChildAt(0).findViewById(ResUtils2.id("m4399_record_video_duration"))).getText().toString());
        // Edit mode makes item clicks select rather than open, and shows the delete button with
        // its count.
        page.findViewById(ResUtils2.id("m4399_record_id_nav_tv_edit")).performClick();
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        TextView delete = page.findViewById(ResUtils2.id("m4399_ope_record_video_delete"));
        // With one item selected, the label is the count format filled with 1.
        assertEquals(ResUtils2.format(ResUtils2.getString("m4399_record_video_delete_count"), 1), delete.getText().toString());
        delete.performClick();
        click(ShadowDialog.getLatestDialog(), "m4399_id_tv_positive");

        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(1, store.getMyVideos().length);
        assertEquals(second, store.getMyVideos()[0].getMp4Path());
        assertFalse(new File(first).exists());
    }

    /** A stopped recording as the service stores it: one of "my videos", with its thumbnail. */
    private static String recording(VideoCache store) throws Exception {
        // The retriever's duration and frame are registered on this path before generateThumbnail
        // reads it.
        String mp4 = store.getOutputPath(true);
        ShadowMediaMetadataRetriever.addMetadata(mp4, MediaMetadataRetriever.METADATA_KEY_DURATION, "4200");
        ShadowMediaMetadataRetriever.addFrame(mp4, 0, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        store.generateThumbnail(mp4, 0);
        // Thumbnailing is asynchronous; the recording counts as stored once findByPath sees it.
        GameHost.until(() -> store.findByPath(mp4) != null);
        return mp4;
    }

    private static View view(Dialog dialog, String id) {
        return dialog.findViewById(ResUtils2.id(id));
    }

    private static void click(Dialog dialog, String id) {
        // Same 600 ms clock advance past the tap guard as the other flow tests.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        view(dialog, id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
