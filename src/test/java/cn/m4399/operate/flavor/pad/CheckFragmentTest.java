/*
 * Tests the pad edition's purchase check. PadFlowHelper.start launches OperateActivity from the
 * game, and the page asks the game box for a paid check with a started-for-result intent. Each
 * test controls the box by installing a package with a chosen version and by answering that intent
 * with a crafted result. The step rows are read by position and view id and compared with string
 * resources. The final ApiResult is captured in a field, and the purchase report is read back from
 * ApiServer.PURCHASE_REPORTS.
 */
package cn.m4399.operate.flavor.pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Map;

import cn.m4399.operate.GameHost;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.result.ApiResult;
import standin.ApiServer;

/** The pad edition's purchase check, with the game box's check answered as an activity result. */
@RunWith(RobolectricTestRunner.class)
public class CheckFragmentTest {
    private ApiServer server;
    private Activity game;
    /**
     * Set by openCheck. boxAnswers and step both read it, so they must run after openCheck.
     */
    private ActivityController<OperateActivity> host;
    /**
     * Action of the intent the page starts for the box's check; boxAnswers asserts that each check
     * it answers carries this action.
     */
    private static final String PAID_CHECK = "com.m4399.gamecenter.action.CHECK_GAME_PAID";
    /**
     * Written by the callback given to PadFlowHelper.start; it stays null until the flow reports.
     */
    private ApiResult result;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
        game = GameHost.start(false);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Registers a minimal package under the box's package name with the given versionName, so the
     * package manager reports the box as installed.
     */
    private void installGameBox(String version) {
        PackageInfo box = new PackageInfo();
        box.packageName = "com.m4399.gamecenter";
        box.versionName = version;
        box.applicationInfo = new ApplicationInfo();
        box.applicationInfo.packageName = box.packageName;
        shadowOf(game.getPackageManager()).installPackage(box);
    }

    private void openCheck() {
        // The flow starts OperateActivity through the game, so the host is built from the game's
        // next started intent. Idling lets the first check run.
        PadFlowHelper.start(game, r -> result = r);
        host = Robolectric.buildActivity(OperateActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The game box's check, which the page asked for, answers with this result. */
    private void boxAnswers(Intent answer) {
        // Pops the next activity the host started for result and asserts it is the paid check for
        // this game's package. receiveResult then delivers answer with RESULT_OK, and a null
        // answer stands for a check that closed with no data.
        Intent check = shadowOf(host.get()).getNextStartedActivityForResult().intent;
        assertEquals(PAID_CHECK, check.getAction());
        assertEquals(game.getPackageName(), check.getStringExtra("game_package"));
        shadowOf(host.get()).receiveResult(check, Activity.RESULT_OK, answer);
    }

    /**
     * Rows sit in order inside m4399_pad_id_ll_item. In these tests index 1 is the box row and
     * index 2 the purchase row, and view selects the title or action text.
     */
    private String step(int index, String view) {
        ViewGroup steps = host.get().findViewById(ResUtils2.id("m4399_pad_id_ll_item"));
        return ((TextView) steps.getChildAt(index).findViewById(ResUtils2.id(view))).getText().toString();
    }

    @Test
    public void boxInstalledLaterIsHeardAndNotLoggedInOrNotBoughtShowsWhatToDo() {
        openCheck();
        assertEquals(ResUtils2.getString("m4399_pad_not_installed_game_box"), step(1, "m4399_pad_tv_title"));

        installGameBox("7.2.0");
        // The page learns of the install from this ACTION_PACKAGE_ADDED broadcast, which is
        // handled once the looper is idled.
        game.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.m4399.gamecenter")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ResUtils2.getString("m4399_pad_installed_game_box"), step(1, "m4399_pad_tv_title"));

        // A result of 1 gives the not-logged-in row, and 2 below gives the not-bought row. Each
        // sets both the title and the action text of row 2.
        boxAnswers(new Intent().putExtra("result", 1));
        assertEquals(ResUtils2.getString("m4399_pad_un_login"), step(2, "m4399_pad_tv_title"));
        assertEquals(ResUtils2.getString("m4399_pad_login_now"), step(2, "m4399_pad_tv_set_action"));

        // Back from the box, the check runs again.
        host.pause().resume();
        boxAnswers(new Intent().putExtra("result", 2));
        assertEquals(ResUtils2.getString("m4399_pad_un_purchase"), step(2, "m4399_pad_tv_title"));
        assertEquals(ResUtils2.getString("m4399_pad_purchase_now"), step(2, "m4399_pad_tv_set_action"));
    }

    @Test
    public void boughtGamePassesTheCheckAndIsReported() throws Exception {
        installGameBox("7.2.0");
        openCheck();
        String reportUrl = "https://m.sdkapi.example/pad/purchase-report.html";
        // A result of 3 means bought. The uid passed here, 6001, comes back in the purchase
        // report.
        boxAnswers(new Intent().putExtra("result", 3).putExtra("report_url", reportUrl).putExtra("uid", "6001"));
        assertEquals(ResUtils2.getString("m4399_pad_purchased_this_game"), step(2, "m4399_pad_tv_title"));

        // Success and finishing come after a delay, and advancing the looper by 3 seconds covers
        // both.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(result.isSuccess());
        assertTrue(host.get().isFinishing());
        // The purchase is reported every 6 s.
        GameHost.until(() -> !ApiServer.PURCHASE_REPORTS.isEmpty());
        Map<String, String> report = ApiServer.PURCHASE_REPORTS.get(0);
        assertEquals("6001", report.get("uid"));
        // The package is recorded under the key "packag".
        assertEquals(game.getPackageName(), report.get("packag"));
    }

    @Test
    public void aTenthVersionBoxIsNewEnoughAndACheckThatAnswersNothingFailsOnce() {
        // A text comparison would rank "10.1.0" below "7.2.0", yet this box must show as
        // installed.
        installGameBox("10.1.0");
        openCheck();
        assertEquals(ResUtils2.getString("m4399_pad_installed_game_box"), step(1, "m4399_pad_tv_title"));

        // The box's check closed without an answer: back from it, its failure shows and it isn't asked again.
        host.pause();
        // The null answer arrives while the host is paused, as on return from another activity.
        // Resuming must then show the failure instead of asking the box again.
        boxAnswers(null);
        host.resume();
        assertEquals(ResUtils2.getString("m4399_pad_failure"), step(2, "m4399_pad_tv_title"));
        // Whatever is started next for result is not another paid check, so the failure is not
        // retried by itself.
        assertNotEquals(PAID_CHECK, shadowOf(host.get()).getNextStartedActivityForResult().intent.getAction());
        assertEquals(ResUtils2.getString("m4399_pad_retry"), step(2, "m4399_pad_tv_set_action"));
    }
}
