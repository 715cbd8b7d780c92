/*
 * Exercises the anti-addiction guard against the local ApiServer. Each test logs a player in
 * through refresh and advances the main looper by minutes to stand for play. It then reads the
 * count from the account JSON the server updates (play_time) and from the guard's getPlayTime.
 * Foreground state is faked through the ActivityManager's process list after clearing the SDK's
 * importance cache. The limit notice is whichever MessageDialog is showing. setUp and tearDown
 * close the online session so no count runs between tests, and tearDown puts back any endpoints a
 * test replaced.
 */
package cn.m4399.operate.playtime.anti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import cn.m4399.operate.AppUtils2;
import cn.m4399.operate.GameHost;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.result.ApiResult;
import cn.m4399.operate.support.app.MessageDialog;
import standin.ApiServer;

/** Play time counted in the foreground, the heartbeat, the limit's notice, the adult check. */
@RunWith(RobolectricTestRunner.class)
public class PlayTimeTest {
    /**
     * Paths of the two endpoints that tests replace to count calls.
     */
    private static final String HEARTBEAT = "/online/heartbeat";
    private static final String ADULT = "/openapiv2/oauth-isAdult.html";
    /**
     * Copied when the test instance is made: replacements delegate to it, and tearDown writes it
     * back into the shared static map.
     */
    private final Map<String, ApiServer.Endpoint> endpoints = new HashMap<>(ApiServer.ENDPOINTS);
    private ApiServer server;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
        game = GameHost.start(false);
        // Closes any session GameHost.start opened for a stored player, so the count starts only
        // at the test's own login.
        ProviderRegistry.getInstance().onlineSession().close();
        // The game starts in front, so play counts from the first minute.
        front(true);
    }

    @After
    public void tearDown() {
        ProviderRegistry.getInstance().onlineSession().close();
        ApiServer.ENDPOINTS.putAll(endpoints);
        server.stop();
    }

    /** Logs the player in and starts the count as a login does; the first heartbeat's result. */
    private ApiResult login(JSONObject account) throws Exception {
        UserModel user = new UserModel();
        user.parse(account);
        ProviderRegistry.getInstance().setUserModel(user);
        // refresh reports through a callback; await waits for it and returns its ApiResult.
        return GameHost.await(cb -> ProviderRegistry.getInstance().getAntiAddictionGuard().refresh(user, false, false, cb));
    }

    private static int playTime() {
        // The local count in seconds: login counts 1 and each foreground minute adds 60, giving
        // values such as 301 and 601.
        return ((AntiListener) ProviderRegistry.getInstance().getAntiAddictionGuard()).getPlayTime();
    }

    /** The anti-addiction notice showing over the game, if any. */
    private static Dialog notice() {
        // Searches every shown dialog, not only the latest, and keeps only one still showing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof MessageDialog && dialog.isShowing()) {
                return dialog;
            }
        }
        return null;
    }

    private static void play(int minutes) {
        // Advancing the main looper's clock runs every task due in that span, including the
        // count's timer.
        ShadowLooper.idleMainLooper(minutes, TimeUnit.MINUTES);
    }

    /** The game in front or in the background, as the system tells the SDK. */
    private void front(boolean front) throws Exception {
        // A process named after the game's package; its importance is what marks the game as in
        // front or not.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(game.getPackageName(), 1, null);
        process.importance = front ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        // The static importanceCache is set to null, so the next foreground check reads the new
        // process list.
        Field cache = AppUtils2.class.getDeclaredField("importanceCache");
        cache.setAccessible(true);
        cache.set(null, null);
    }

    @Test
    public void aMinorPastTheLimitIsStoppedByTheNoticeWhoseButtonLeavesTheGame() throws Exception {
        // Limit 300 seconds: login counts 1, five minutes bring it to 301, which is past the
        // limit.
        JSONObject account = ApiServer.signIn("3001", "小明", 0).put("play_limit", 300);
        assertEquals(200, login(account).getCode());
        assertNull(notice());

        play(5);
        GameHost.until(() -> notice() != null);
        Dialog notice = notice();
        assertTrue(notice.isShowing());
        // The server's record of the day's time has reached 301.
        assertEquals(301, account.getInt("play_time"));
        assertEquals("你今日的游戏时间已用完，请注意休息",
                ((TextView) notice.findViewById(ResUtils2.id("m4399_component_tv_message"))).getText().toString());
        // The count stops while the notice shows; its button leaves the game.
        play(5);
        // Still 301 after five more minutes, because the count stays stopped while the notice
        // shows.
        assertEquals(301, playTime());
        notice.findViewById(ResUtils2.id("m4399_id_tv_positive")).performClick();
        assertTrue(game.isFinishing());
        // A logout takes the notice away with the count.
        ProviderRegistry.getInstance().onlineSession().close();
        assertFalse(notice.isShowing());
    }

    @Test
    public void anAdultPlaysOnPastTheLimitAndTheAdultCheckOnReturnTellsAMinor() throws Exception {
        // adult true: the 300-second limit does not apply.
        JSONObject account = ApiServer.signIn("3002", "大明", 0).put("play_limit", 300).put("adult", true);
        login(account);
        play(10);
        // 1 at login plus 600 for ten minutes; no notice despite play_limit 300.
        GameHost.until(() -> account.optInt("play_time") == 601);
        assertEquals(601, account.getInt("play_time"));
        assertNull(notice());
        assertEquals(601, playTime());

        // Logged out and in again; back from the background, the adult check lets an adult on without a
        // heartbeat; a minor's return sends one at once, one and not one per login.
        ProviderRegistry.getInstance().onlineSession().close();
        login(account);
        // calls counts heartbeats and checks counts adult checks; incrementAndGet is always
        // positive here, so each replacement counts the call and then answers as the saved
        // endpoint does.
        AtomicInteger calls = new AtomicInteger();
        AtomicInteger checks = new AtomicInteger();
        ApiServer.ENDPOINTS.put(HEARTBEAT, call -> calls.incrementAndGet() > 0 ? endpoints.get(HEARTBEAT).answer(call) : null);
        ApiServer.ENDPOINTS.put(ADULT, call -> checks.incrementAndGet() > 0 ? endpoints.get(ADULT).answer(call) : null);
        // A plain activity going through pause, stop and start plays the game leaving for the
        // background and coming back.
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        screen.pause().stop().start();
        // First return: one adult check answered adult, and no heartbeat.
        GameHost.until(() -> checks.get() == 1);
        // The server now answers minor, so the next return's check leads to the notice.
        account.put("adult", false);
        screen.pause().stop().start();
        GameHost.until(() -> notice() != null);
        // A short pause lets any extra heartbeat arrive before the test asserts there was only
        // one.
        Thread.sleep(300);
        assertEquals(1, calls.get());
    }

    @Test
    public void aMinorsDayAddsUpAcrossSessionsAndAStoredPlayerIsCountedFromTheStart() throws Exception {
        // Limit 600 seconds for this player.
        JSONObject account = ApiServer.signIn("3005", "小华", 0).put("play_limit", 600);
        login(account);
        play(5);
        // 1 at login plus 300: 301 after the first session.
        GameHost.until(() -> account.optInt("play_time") == 301);
        // Logged out and in again the same day: the new session's count adds to the day's.
        ProviderRegistry.getInstance().onlineSession().close();
        login(account);
        // The second login's first heartbeat adds 1 to the day's total: 302, not a fresh count.
        assertEquals(302, account.getInt("play_time"));
        assertNull(notice());
        play(5);
        GameHost.until(() -> notice() != null);
        // 302 plus five minutes is 602, past 600, so the notice shows.
        assertEquals(602, account.getInt("play_time"));

        // The game starts again with the player stored: the start's first heartbeat meets the spent day.
        ProviderRegistry.getInstance().onlineSession().close();
        // A fresh start with the player still stored sends its own first heartbeat: it adds 1
        // (603) and finds the day spent.
        GameHost.start(false);
        GameHost.until(() -> notice() != null);
        assertEquals(603, account.getInt("play_time"));
    }

    @Test
    public void onlyForegroundTimeCountsUnderTodayWhoseCounterRollsTheDayOver() throws Exception {
        // Daily counts live in this prefs file keyed by date; SimpleDateFormat prints the full
        // year for yyy, so the keys look like those the guard writes.
        SharedPreferences prefs = game.getSharedPreferences("sdk_anti_module", Context.MODE_PRIVATE);
        String today = new SimpleDateFormat("yyy_MM_dd", Locale.CHINA).format(new Date());
        String yesterday = new SimpleDateFormat("yyy_MM_dd", Locale.CHINA).format(new Date(System.currentTimeMillis() - 86400000L));
        // A leftover count for yesterday: login must remove it and start today at 1.
        prefs.edit().putInt(yesterday, 500).commit();
        login(ApiServer.signIn("3003", "小红", 0));
        assertFalse(prefs.contains(yesterday));
        assertEquals(1, prefs.getInt(today, 0));

        // In the background a minute adds nothing, so the count stays at 1.
        front(false);
        play(1);
        assertEquals(1, playTime());
        front(true);
        // Back in front, one minute adds 60: 61, saved under today's key too.
        play(1);
        assertEquals(61, playTime());
        assertEquals(61, prefs.getInt(today, 0));
    }

    @Test
    public void failedHeartbeatsLeaveThePlayerPlayingAndBackOffToHalfAnHourAfterThree() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        // A reply that isn't the server's JSON (a gateway's page).
        ApiServer.ENDPOINTS.put(HEARTBEAT, call -> calls.incrementAndGet() > 0 ? "<html>502</html>" : null);
        // A reply that is not JSON fails the first heartbeat, but the player keeps playing with no
        // notice.
        ApiResult first = login(ApiServer.signIn("3004", "小刚", 0));
        assertFalse(first.isSuccess());
        play(10);
        // The login's heartbeat plus those at 5 and 10 minutes make three failures.
        GameHost.until(() -> calls.get() == 3);
        assertNull(notice());
        // Every 5 min until the third failure, then every 30 min: one more in the next 21 min.
        play(21);
        GameHost.until(() -> calls.get() == 4);
        // A short pause makes sure no fifth call follows.
        Thread.sleep(300);
        assertEquals(4, calls.get());
        // 1 at login plus 31 foreground minutes: 1 + 1860 = 1861; failed heartbeats do not stop
        // the count.
        assertEquals(1861, playTime());
    }
}
