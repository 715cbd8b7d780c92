/*
 * Robolectric tests of the share dialog that ContainerHelper.subscribe opens for a video file,
 * with a local ApiServer and a game activity from GameHost set up before each test. The dialog
 * lists three channels in a GridView; a test clicks one by position and checks what follows: a
 * SupportDialog, a toast, or an ACTION_SEND intent to the channel's app. The subscribe callback
 * writes into a one-element array, which shows whether a share happened. The second test works in
 * order: install the app, write the file and its metadata, clear FileProvider's cache, then
 * subscribe and click.
 */
package videoshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.widget.GridView;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import cn.m4399.operate.ContainerHelper;
import cn.m4399.operate.GameHost;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.SupportDialog;
import cn.m4399.operate.result.ApiResult;
import cn.m4399.operate.video.record.container.RecordContainer;
import standin.ApiServer;

/** The share dialog, as the trim editor's publish opens it: channels whose app is absent or installed. */
@RunWith(RobolectricTestRunner.class)
public class SharePublishDialogTest {
    private ApiServer server;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
        game = GameHost.start(false);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void absentAppsAskForTheGameBoxOrNameTheApp() throws Exception {
        File mp4 = new File(game.getFilesDir(), "cut.mp4");
        assertTrue(mp4.createNewFile());
        ApiResult[] shared = new ApiResult[1];
        ContainerHelper.subscribe(game, mp4.getPath(), result -> shared[0] = result);
        Dialog share = ShadowDialog.getLatestDialog();
        GridView channels = share.findViewById(ResUtils2.id("m4399_ope_share_gv_channel"));
        // All three channels are listed although no channel's app is installed in this test.
        assertEquals(3, channels.getAdapter().getCount());

        // No game box: the dialog that asks for it.
        channels.performItemClick(null, 0, 0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof SupportDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // No QQ: a toast says so, and nothing is shared.
        channels.performItemClick(null, 1, 1);
        // Idles the main looper so the toast posted there exists before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ResUtils2.getString("m4399_ope_share_install_qq_worn"), ShadowToast.getTextOfLatestToast());
        // The callback was never called, so nothing was shared.
        assertEquals(null, shared[0]);
    }

    @Test
    public void installedQqGetsTheVideoAndTheVideoIsStored() throws Exception {
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        qq.applicationInfo = new ApplicationInfo();
        qq.applicationInfo.packageName = qq.packageName;
        // Registers the second channel's package with Robolectric's package manager so the dialog
        // finds that app installed.
        shadowOf(game.getPackageManager()).installPackage(qq);
        // The store the share writes its row to; the test waits on it by path.
        VideoCache store = RecordContainer.getInstance().recordController;
        File dir = new File(game.getExternalFilesDir(null), "op_video");
        // mkdirs gives false when the folder already exists, which isDirectory then covers.
        assertTrue(dir.mkdirs() || dir.isDirectory());
        String mp4 = new File(dir, "cut.mp4").getPath();
        // Three known bytes, read back later through the content URI to show it points at this
        // file.
        java.nio.file.Files.write(new File(mp4).toPath(), "mp4".getBytes("UTF-8"));
        // The shadow retriever knows only what is added to it: here a 3000 ms duration for this
        // path.
        ShadowMediaMetadataRetriever.addMetadata(mp4, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        // FileProvider keeps its folders for the process: an earlier test's sandbox would still be there.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        ApiResult[] shared = new ApiResult[1];
        ContainerHelper.subscribe(game, mp4, result -> shared[0] = result);
        ((GridView) ShadowDialog.getLatestDialog().findViewById(ResUtils2.id("m4399_ope_share_gv_channel")))
                .performItemClick(null, 1, 1);
        // The row is made in the background, then the share goes after 500 ms.
        GameHost.until(() -> store.findByPath(mp4) != null);
        // 600 ms passes the 500 ms delay before the share is sent.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);

        Intent sent = shadowOf(game).getNextStartedActivity();
        assertEquals(new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity"), sent.getComponent());
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // QQ reads the video through the SDK's file provider.
        try (java.io.InputStream in = game.getContentResolver().openInputStream((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM))) {
            // The first three bytes must be the ones written above.
            assertEquals("mp4", new String(new byte[]{(byte) in.read(), (byte) in.read(), (byte) in.read()}, "UTF-8"));
        }
        assertTrue(shared[0].isSuccess());
    }
}
