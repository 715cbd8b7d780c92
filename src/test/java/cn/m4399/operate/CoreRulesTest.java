/*
 * Gives each test a new activity set up as AppContext. It then checks resource lookup by name, the
 * two ApiResult constructors, and DeviceInfo.start reporting a player stored through
 * UserModel.persist.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.Resources;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.result.ApiResult;

@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppContext.init(activity);
    }

    @Test
    public void resourcesAreFoundByNameAndAMissingNameGivesNoId() {
        assertEquals("萌萌超游", ResUtils2.getString("app_name"));
        // An unknown name yields id 0, while getString on the same name throws
        // Resources.NotFoundException. The AssertionError fails the test if getString returns
        // instead.
        assertEquals(0, ResUtils2.stringId("m4399_no_such_string"));
        try {
            ResUtils2.getString("m4399_no_such_string");
            throw new AssertionError("a missing string has no text");
        } catch (Resources.NotFoundException expected) {
        }
    }

    @Test
    public void resultsKeepTheirCodeAndOutcomeWhenGivenData() {
        // The two-argument form takes its code and success from SUCCESS and keeps the data it is
        // given.
        ApiResult withData = new ApiResult(ApiResult.SUCCESS, "payload");
        assertTrue(withData.isSuccess());
        assertEquals(ApiResult.SUCCESS.getCode(), withData.getCode());
        assertEquals("payload", withData.getData());
        // Code 3, not successful, with the message read from the app_name string id, so getMessage
        // returns that string's text.
        ApiResult failed = new ApiResult(3, false, ResUtils2.stringId("app_name"));
        assertFalse(failed.isSuccess());
        assertEquals(3, failed.code());
        assertEquals("萌萌超游", failed.getMessage());
    }

    @Test
    public void startTellsTheGameWhetherTheStoredPlayerIsLoggedIn() {
        UserModel user = ProviderRegistry.getInstance().getUserModel();
        user.uid = "1001";
        user.state = "s-1";
        user.nick = "玩家";
        // Stored so that start finds a logged-in player. The callback has run by the time start
        // returns, since the asserts follow with no waiting.
        user.persist();

        final AtomicReference<UserInfo> got = new AtomicReference<>();
        final boolean[] login = new boolean[1];
        DeviceInfo.getInstance().start(activity, new EmptyDialogCallback() {
            @Override
            public void onFinished(boolean isLogin, UserInfo info) {
                login[0] = isLogin;
                got.set(info);
            }
        });
        assertTrue(login[0]);
        assertEquals("1001", got.get().getUid());
        // start also records the activity it was given in ProviderRegistry.
        assertEquals(activity, ProviderRegistry.getInstance().getActivity());
    }
}
