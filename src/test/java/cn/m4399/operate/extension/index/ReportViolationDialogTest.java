/*
 * Shows the report dialog for a player signed in from the local server. It checks the JSON
 * argument the dialog prepares for its page: the game key, the player's state and the caller's
 * extra pairs. It then waits for the customer-service icon, which starts invisible and turns
 * visible later. Last, it checks that clicking the icon starts the customer-service fragment on
 * the service page.
 */
package cn.m4399.operate.extension.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import cn.m4399.operate.GameHost;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.extension.ics.CustomerServiceFragment54;
import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.provider.UserModel;
import standin.ApiServer;

/** The report page: its arguments for the page, and the customer service the server names for it. */
@RunWith(RobolectricTestRunner.class)
public class ReportViolationDialogTest {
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
    public void theServiceToolOpensTheCustomerServiceTheServerNames() throws Exception {
        Activity game = GameHost.start(false);
        UserModel player = new UserModel();
        player.parse(ApiServer.signIn("6001", "玩家", 0));
        ProviderRegistry.getInstance().setUserModel(player);

        ReportViolationDialog report = new ReportViolationDialog(game, "http://127.0.0.1:9/report.html", "举报",
                Collections.singletonMap("target_uid", "6002"));
        report.show();
        JSONObject arg = new JSONObject(report.arg());
        assertEquals("mmcy", arg.getString("game_key"));
        assertEquals(player.state, arg.getString("state"));
        assertEquals("6002", arg.getString("target_uid"));

        View service = report.findViewById(ResUtils2.id("m4399_ope_id_iv_service"));
        assertEquals(View.INVISIBLE, service.getVisibility());
        // The icon turns visible only after the server has named a service, so the test polls for
        // it.
        GameHost.until(() -> service.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, service.getVisibility());
        service.performClick();
        // The click starts an OperateActivity intent; its entry fragment and URL are read from its
        // extras.
        Intent page = shadowOf(game).getNextStartedActivity();
        assertEquals(CustomerServiceFragment54.class.getName(), page.getStringExtra("AbsActivity.KEY_ENTRY_FRAGMENT"));
        assertTrue(page.getBundleExtra("AbsActivity.KEY_PASSTHROUGH_ARGS").getString("HtmlFragment.KEY_ENTRY_URL")
                .contains("/pages/service.html"));
    }
}
