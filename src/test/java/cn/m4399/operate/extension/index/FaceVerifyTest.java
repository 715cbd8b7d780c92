/*
 * Exercises face verification as the user centre uses it, against a local server with a registered
 * player. statusDialog fetches the verification info for a status through FaceVerifyHelper, builds
 * a FaceVerifyDialog whose buttons and links each append their configured action to acted, and
 * shows it. The first test clicks through a passing and a failing dialog. The second runs
 * realVerify twice, once with the player's session and once after all sessions are cleared, and
 * checks the state and message it reports.
 */
package cn.m4399.operate.extension.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.GameHost;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.provider.OperateCode;
import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.result.ApiResult;
import facedialog.FaceVerifyDialog;
import facedialog.FaceVerifyHelper;
import facedialog.FaceVerifyInfo;
import standin.ApiServer;

/** Face verification, as the user centre asks for it: the status dialog, and a new verification. */
@RunWith(RobolectricTestRunner.class)
public class FaceVerifyTest {
    /**
     * Each action a dialog control triggers, as its func, its func plus param, or the link url.
     */
    private final List<String> acted = new ArrayList<>();
    private ApiServer server;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
        game = GameHost.start(false);
        UserModel player = new UserModel();
        player.parse(ApiServer.signIn("4001", "玩家", 0));
        ProviderRegistry.getInstance().setUserModel(player);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private FaceVerifyDialog statusDialog(String status) throws InterruptedException {
        // GameHost.await turns the callback into a returned result; the first argument is null and
        // the setting scenario is used.
        ApiResult result = GameHost.await(cb -> FaceVerifyHelper.startVerify(null, status,
                FaceVerifyHelper.ScenarioType.setting.value, cb));
        // info is final so the listeners can read its button settings when clicked.
        final FaceVerifyInfo info = (FaceVerifyInfo) result.getData();
        FaceVerifyDialog dialog = new FaceVerifyDialog(game, info,
                (d, which) -> acted.add(info.firstButton.func),
                (d, which) -> acted.add(info.secondButton.func + " " + info.secondButton.param));
        dialog.setCloseListener(v -> acted.add(info.closeButton.func))
                .setAccountListener(v -> acted.add(info.accountButton.func))
                .setDoubtListener(v -> acted.add(info.link.url));
        dialog.show();
        return dialog;
    }

    private static int icon(FaceVerifyDialog dialog) {
        ImageView status = dialog.findViewById(ResUtils2.id("m4399_ope_id_fv_iv_status"));
        // The drawable resource the status image was created from, which tells the success icon
        // from the failure one.
        return shadowOf(status.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aResultShowsTheDialogOfItsStatusAndItsButtonsAndLinksAct() throws Exception {
        FaceVerifyDialog passed = statusDialog("success");
        assertEquals(ResUtils2.getDrawableId("m4399_ope_face_verify_success"), icon(passed));
        // A passing dialog hides the close icon and the doubt link, and its negative button
        // reports fv_exit_popup.
        assertEquals(View.GONE, passed.findViewById(ResUtils2.id("m4399_ope_id_fv_iv_close")).getVisibility());
        assertEquals(View.GONE, passed.findViewById(ResUtils2.id("m4399_ope_id_fv_tv_doubt")).getVisibility());
        passed.findViewById(ResUtils2.id("m4399_id_tv_negative")).performClick();
        assertEquals("[fv_exit_popup]", acted.toString());
        passed.dismiss();

        acted.clear();
        FaceVerifyDialog failed = statusDialog("fail");
        assertEquals(ResUtils2.getDrawableId("m4399_ope_face_verify_failure"), icon(failed));
        // Negative runs the first button's action and positive the second's, which also carries
        // its param. The close icon, account row and doubt link follow, the last recorded as its
        // url.
        for (String button : new String[]{"m4399_id_tv_negative", "m4399_id_tv_positive", "m4399_ope_id_fv_iv_close",
                "m4399_ope_id_fv_ll_account", "m4399_ope_id_fv_tv_doubt"}) {
            failed.findViewById(ResUtils2.id(button)).performClick();
        }
        assertEquals("[kill_process, face_detect opeApi.onFaceVerified, exit_popup, switch_account]",
                acted.subList(0, 4).toString());
        assertTrue(acted.get(4).endsWith("/pages/service.html"));

        // A link in its text goes where it points: here, the account is copied.
        failed.onResult(new ApiResult(ApiResult.SUCCESS, "copy:4001"));
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("4001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void aNewVerificationPassesTheServersCheckOrSaysWhyNot() throws Exception {
        // One-element arrays hold what the callback reports, since a lambda cannot assign locals;
        // message turning non-null marks the callback as done.
        int[] state = {-1};
        String[] message = {null};
        FacePlusPlusHandler.realVerify(game, (s, m) -> {
            state[0] = s;
            message[0] = m;
        });
        GameHost.until(() -> message[0] != null);
        assertEquals(OperateCode.SUCCESS, state[0]);
        // Success also marks the account as face-verified on the server.
        assertTrue(ApiServer.ACCOUNTS.get("4001").optBoolean("face_verified"));

        // A player whose session is gone gets no token.
        ApiServer.SESSIONS.clear();
        message[0] = null;
        FacePlusPlusHandler.realVerify(game, (s, m) -> {
            state[0] = s;
            message[0] = m;
        });
        GameHost.until(() -> message[0] != null);
        // Without a session the callback reports FAILED with the server's login-expired message.
        assertEquals(OperateCode.FAILED, state[0]);
        assertEquals("登录已失效，请重新登录", message[0]);
    }
}
