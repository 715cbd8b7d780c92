package videoshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;

import cn.m4399.operate.GameHost;

/** The video store: a recorded file gets a row and a thumbnail, is found by path and type, and goes with both. */
@RunWith(RobolectricTestRunner.class)
public class VideoCacheTest {

    @Test
    public void storeAddsFindsAndDeletesRowsAndThumbnails() throws Exception {
        GameHost.start(false);
        VideoCache cache = new VideoCache();
        String mp4 = cache.getOutputPath(true);
        // getOutputPath creates the file as well as naming it.
        assertTrue(new File(mp4).isFile());
        // The device's decoder: the file's length and a frame at 0.5 s.
        ShadowMediaMetadataRetriever.addMetadata(mp4, MediaMetadataRetriever.METADATA_KEY_DURATION, "4200");
        // The frame time is in microseconds.
        ShadowMediaMetadataRetriever.addFrame(mp4, 500000, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));

        cache.generateThumbnail(mp4, 1);
        // The row and thumbnail are made in the background, so the test waits until the row can be
        // found.
        GameHost.until(() -> cache.findByPath(mp4) != null);
        VideoModel draft = cache.findByPath(mp4);
        assertEquals(4200, draft.getDuration());
        // The thumbnail sits next to the video, with "-thumbnail.jpg" in place of ".mp4".
        assertEquals(mp4.replace(".mp4", "-thumbnail.jpg"), draft.thumbnail);
        assertTrue(new File(draft.thumbnail).length() > 0);
        // A new row is a draft until it is touched.
        assertEquals(1, cache.getDrafts().length);
        assertEquals(0, cache.getMyVideos().length);

        // Shared: the draft becomes one of "my videos".
        cache.touchByPath(mp4);
        assertEquals(mp4, cache.getMyVideos()[0].getMp4Path());
        // contains still finds the row after it moved from drafts to my videos.
        assertTrue(cache.contains(draft));

        // With true, delete also removes the video file and the thumbnail.
        cache.delete(draft, true);
        assertNull(cache.findByPath(mp4));
        assertFalse(new File(mp4).exists());
        assertFalse(new File(draft.thumbnail).exists());
        assertEquals(0, cache.getMyVideos().length);
    }
}
