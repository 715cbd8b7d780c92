/*
 * Drives screen recording through its dialogs, activity and service under Robolectric. The
 * RecordContainer singleton lasts for the whole process, so NAME_ASCENDING fixes the methods'
 * order a_ to d_. setUp starts the local ApiServer and the game, signs in uid 7001, passes the
 * container through markFinished and registers disk stats for the video directory.
 * permissionPage() walks help, menu, the recording entry and the notice to the OperateActivity.
 * record() builds on it with a fake encoder, the mic grant, a proxied projection consent and two
 * service start commands. The asserted states are the plain integers getState returns at each step
 * (1 menu, 2 stopped, 3 service started, 4 recording, 6 ended).
 */
package cn.m4399.operate.video.record.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;

import cn.m4399.operate.ContainerHelper;
import cn.m4399.operate.GameHost;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.video.record.sus.SuspensionManager;
import standin.ApiServer;

/**
 * Screen recording from the user centre's call (ContainerHelper.resumeIfShown): help and menu,
 * settings, the mic and capture consent, the recording service and its floating control. The
 * device's part (consent, MediaProjection, MediaRecorder) is what Robolectric and the system hand in.
 * The methods run in order: the container is one for the process, as in the game.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RecordFlowTest {
    private ApiServer server;
    private Activity game;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
        game = GameHost.start(false);
        app = RuntimeEnvironment.getApplication();
        signIn("7001");
        // The shared container keeps whatever state the previous method left it in, so each method
        // passes it through markFinished first.
        RecordContainer.getInstance().markFinished();
        // ensureVideoDir returns the recordings' directory; it gets 90000 free blocks of 100000 so
        // space checks pass.
        ShadowStatFs.registerStats(RecordContainer.getInstance().recordController.ensureVideoDir(), 100000, 90000, 90000);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void a_helpFirstThenMenuAndSettingsPersist() {
        ContainerHelper.resumeIfShown(game);
        Dialog help = ShadowDialog.getLatestDialog();
        assertNotNull(view(help, "m4399_record_help_scroll"));
        click(help, "m4399_id_tv_positive");
        Dialog menu = ShadowDialog.getLatestDialog();
        assertNotNull(view(menu, "m4399_record_id_ll_entrance"));
        assertEquals(1, RecordContainer.getInstance().getState());

        click(menu, "m4399_ope_id_record_menu_set");
        Dialog settings = ShadowDialog.getLatestDialog();
        ((GridView) view(settings, "m4399_record_setting_durations")).performItemClick(null, 1, 1);
        // One click on the mic switch leaves voice disabled, as the next asserts check.
        click(settings, "m4399_record_id_micro_switch");
        click(settings, "m4399_id_record_setting_quit");
        assertEquals(60, RecordSettings.getSelectedDuration());
        assertFalse(RecordSettings.isVoiceEnabled());
        // Reopening the settings shows that the duration choice persisted rather than just living
        // in the closed dialog.
        RecordSettings.showSettings(game);
        assertEquals(1, ((GridView) view(ShadowDialog.getLatestDialog(), "m4399_record_setting_durations")).getCheckedItemPosition());

        // Quit ends the session; the next call goes straight to the menu.
        click(menu, "m4399_id_record_menu_quit");
        // The negative button of the quit confirmation ends the session (state 6). The following
        // resumeIfShown then skips the help and goes straight to the menu.
        click(ShadowDialog.getLatestDialog(), "m4399_id_tv_negative");
        assertEquals(6, RecordContainer.getInstance().getState());
        ContainerHelper.resumeIfShown(game);
        assertNotNull(view(ShadowDialog.getLatestDialog(), "m4399_record_id_ll_entrance"));
    }

    @Test
    public void b_grantedRecordsWithTimerAndStopShowsSaveDialog() throws Exception {
        ServiceController<RecordService> service = record();
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        // The service's MediaRecorder is checked through its shadow, since Robolectric records
        // nothing.
        assertEquals(ShadowMediaRecorder.STATE_RECORDING,
                ((ShadowMediaRecorder) Shadow.extract(service.get().recorder.recorder)).getState());
        // Real time is needed for the elapsed count: 1.5 s puts the save dialog's title at 00:01
        // or later, which the pattern 00:0[1-9] accepts.
        Thread.sleep(1500);

        View control = control();
        // Down then up 10 ms apart at 60 dp right of the control's window x is a tap. The asserts
        // that follow show it stops the recording.
        int x = ((WindowManager.LayoutParams) control.getLayoutParams()).x + ResUtils2.dpToPx(60);
        control.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
        control.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, 10, 0));
        idle();
        Dialog saved = ShadowDialog.getLatestDialog();
        assertTrue(text(saved, "m4399_id_tv_dialog_title").matches("已录制 00:0[1-9]"));
        // Stopping asks the service to stop; Robolectric does not destroy it on its own, so
        // destroy() is called before reading state 2.
        assertEquals(RecordService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertEquals(2, RecordContainer.getInstance().getState());
    }

    @Test
    public void c_accountSwitchStopsRecording() throws Exception {
        record();
        // A different uid signed in while recording ends the session: state 6, the control hidden,
        // the service stopped and the interrupt-save toast shown.
        signIn("7002");
        idle();
        assertEquals(6, RecordContainer.getInstance().getState());
        assertFalse(SuspensionManager.getInstance().isShowing());
        assertEquals(RecordService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(ResUtils2.getString("m4399_record_suspension_interrupt_save"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void d_refusedMicShowsAppSettingsDialog() {
        // Only RECORD_AUDIO is denied, so the dialog below lists exactly one row.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        OperateActivity page = permissionPage();
        int code = shadowOf(page).getLastRequestedPermission().requestCode;
        // -1 is PackageManager.PERMISSION_DENIED for the single requested permission.
        page.onRequestPermissionsResult(code, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{-1});
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(ResUtils2.getString("m4399_record_permission_open_title"), text(dialog, "m4399_id_tv_dialog_title"));
        LinearLayout rows = (LinearLayout) view(dialog, "m4399_record_permission_item");
        assertEquals(1, rows.getChildCount());
        rows.getChildAt(0).performClick();
        // The row's tap opens the app's details page in the system settings, addressed by a
        // package: URI for the game's package.
        Intent settings = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + game.getPackageName(), settings.getDataString());
    }

    /** From the user centre's call to a running recording (state 4) with the floating control shown. */
    private ServiceController<RecordService> record() {
        // The device's H.264 encoder.
        MediaFormat avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1920);
        // Registers one AVC encoder that takes surface input, with the High profile at level 5.1
        // and up to 1920x1920, so the recorder's codec query finds a match.
        CodecProfileLevel high = new CodecProfileLevel();
        high.profile = CodecProfileLevel.AVCProfileHigh;
        high.level = CodecProfileLevel.AVCLevel51;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc)
                        .setIsEncoder(true).setColorFormats(new int[]{CodecCapabilities.COLOR_FormatSurface}).setProfileLevels(new CodecProfileLevel[]{high}).build()).build());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        OperateActivity page = permissionPage();
        // Answers the page's pending capture-consent request with RESULT_OK and the binder from
        // consent().
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_OK, consent());
        // The service is built from the intent the page started; startId 1 brings the container to
        // state 3.
        ServiceController<RecordService> service = Robolectric.buildService(RecordService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        assertEquals(3, RecordContainer.getInstance().getState());

        // Back in the game: the recording starts.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(game);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(game);
        // The floating control animates to its screen edge against the clock, so frames() moves
        // time on before checking that it shows.
        frames();
        assertTrue(SuspensionManager.getInstance().isShowing());
        // The game's resume sends the service a second start intent; running it as startId 2
        // starts recording (state 4).
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertEquals(4, RecordContainer.getInstance().getState());
        return service;
    }

    /** Menu, "recording", the once-per-player permission notice, then the permission page. */
    private OperateActivity permissionPage() {
        // Help's positive button, the recording entry, then the notice's positive button, each a
        // click() past the tap guard.
        ContainerHelper.resumeIfShown(game);
        click(ShadowDialog.getLatestDialog(), "m4399_id_tv_positive");
        click(ShadowDialog.getLatestDialog(), "m4399_record_id_entrance_recording");
        click(ShadowDialog.getLatestDialog(), "m4399_id_tv_positive");
        Intent intent = shadowOf(game).getNextStartedActivity();
        ActivityController<OperateActivity> page = Robolectric.buildActivity(OperateActivity.class, intent).setup();
        return page.get();
    }

    /** What the system's consent screen hands back: the projection's binder. */
    private static Intent consent() {
        // Boolean methods answer true, int methods 0 and the rest null. Without these, a
        // primitive-returning call on the proxy would get null and throw NullPointerException.
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class[]{IMediaProjection.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.TRUE
                        : method.getReturnType() == int.class ? 0 : null);
        Binder binder = new Binder();
        // With the interface attached under that descriptor, queryLocalInterface returns the
        // proxy, so the AIDL asInterface call resolves it in-process instead of treating the
        // binder as remote.
        binder.attachInterface(projection, "android.media.projection.IMediaProjection");
        return new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder);
    }

    private View control() {
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(game.getWindowManager())).getViews();
        // The floating control is taken as the most recently added window on the game's window
        // manager.
        return views.get(views.size() - 1);
    }

    private static void signIn(String uid) throws Exception {
        UserModel user = new UserModel();
        // The local ApiServer's sign-in payload is parsed like a real login and installed as the
        // current user.
        user.parse(ApiServer.signIn(uid, "玩家" + uid, 0));
        ProviderRegistry.getInstance().setUserModel(user);
    }

    private static View view(Dialog dialog, String id) {
        return dialog.findViewById(ResUtils2.id(id));
    }

    private static String text(Dialog dialog, String id) {
        return ((TextView) view(dialog, id)).getText().toString();
    }

    /** A tap, past the menus' double-tap guard. */
    private static void click(Dialog dialog, String id) {
        // Moves the main looper clock 600 ms before each tap, so consecutive taps are not dropped
        // as double taps.
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        view(dialog, id).performClick();
        idle();
    }

    /** Runs the main looper a frame (16 ms) at a time, as the device's clock moves on while the control snaps to its edge. */
    private static void frames() {
        ShadowLooper looper = shadowOf(android.os.Looper.getMainLooper());
        // Runs 100 frames of 16 ms, 1.6 s in all. Each frame runs at most 20 ready tasks, so work
        // posted for later times waits until the clock reaches it.
        for (int i = 0; i < 100; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            for (int task = 0; task < 20 && !looper.isIdle(); task++) {
                looper.runOneTask();
            }
        }
    }

    private static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
