/*
 * Drives the slider and click-points captcha views and the web captcha dialog inside a Robolectric
 * activity while a local ApiServer runs, and records each listener or callback call in heard, in
 * order. Each test asserts the whole recorded sequence, so both what was reported and its order
 * are checked. The native views are first shown through show, which waits for their prompt title.
 * They are then touched with synthetic events, and refreshAfterCountdown ends each run with a
 * manual refresh.
 */
package cn.m4399.operate.account.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.SystemClock;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.m4399.operate.GameHost;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.result.ApiResult;
import standin.ApiServer;

/** The slider and click-points captchas report what the player did; the web captcha's pass. */
@RunWith(RobolectricTestRunner.class)
public class CaptchaTest {
    /**
     * Each call lands here as an Integer offset, a list of points, a "refresh <manual>" string or
     * an ApiResult; JUnit gives each test a new instance, so the list starts empty.
     */
    private final List<Object> heard = new ArrayList<>();
    private ApiServer server;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        // The refresh button spins for as long as it is attached; with animations off, as a device
        // can set them, its spin ends at once instead of keeping the looper busy.
        ValueAnimator.setDurationScale(0);
        server = ApiServer.start();
        game = GameHost.start(false);
    }

    @After
    public void tearDown() {
        // Every test gets its own server, started in setUp and stopped here.
        server.stop();
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are both the current uptime. The event goes straight to the
        // view's dispatchTouchEvent, so coordinates are local to that view and no window
        // hit-testing happens.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private <T extends View> T show(T layout) throws InterruptedException {
        // Polls until the title reads the prompt, then asserts it, so a view that never reaches
        // that state fails here rather than in a later step.
        game.setContentView(layout);
        TextView title = layout.findViewById(ResUtils2.id("m4399_seek_captcha_title"));
        GameHost.until(() -> title.getText().toString().equals("请完成下方验证"));
        assertEquals("请完成下方验证", title.getText().toString());
        return layout;
    }

    /** The refresh shows after the three-second countdown, and reports a manual refresh. */
    private void refreshAfterCountdown(View layout) {
        View refresh = layout.findViewById(ResUtils2.id("m4399_seek_captcha_refresh_progress"));
        // Before the clock moves, the refresh control is hidden. idleMainLooper advances the main
        // looper's clock by three seconds and runs everything posted up to then, which is what
        // makes it show.
        assertFalse(refresh.isShown());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(refresh.isShown());
        refresh.performClick();
    }

    @Test
    public void sliderReportsThePieceOffsetOnTheReferenceWidthAndItsRefresh() throws Exception {
        BlockVerifyLayout layout = show(new BlockVerifyLayout(game, null));
        layout.setListener(new BlockVerifyLayout.VerifyListener() {
            @Override
            public void onVerifySeek(int targetOffset) {
                heard.add(targetOffset);
            }

            @Override
            public void onRefresh(boolean manual) {
                heard.add("refresh " + manual);
            }
        });
        View bar = layout.findViewById(ResUtils2.id("m4399_seek_captcha_bar"));
        // The thumb is taken at its start and dragged to x 150 of the 272 px bar.
        touch(bar, MotionEvent.ACTION_DOWN, 20, 20);
        touch(bar, MotionEvent.ACTION_MOVE, 150, 20);
        // heard expects the offset ahead of the refresh, so this gesture itself must report it.
        touch(bar, MotionEvent.ACTION_UP, 150, 20);
        // Thumb at 127 px is progress 136 of 250; the piece's offset 136 - 22 on 272 px is 228 on 544.
        refreshAfterCountdown(layout);
        assertEquals(Arrays.asList(228, "refresh true"), heard);
    }

    @Test
    public void clickPointsReportTheFourTapsOnTheReferenceImageAndItsRefresh() throws Exception {
        ClickVerifyLayout layout = show(new ClickVerifyLayout(game, null));
        layout.setListener(new ClickVerifyLayout.ClickVerifyListener() {
            @Override
            public void onPointsSelected(List points) {
                heard.add(points);
            }

            @Override
            public void onRefresh(boolean manual) {
                heard.add("refresh " + manual);
            }
        });
        View image = layout.findViewById(ResUtils2.id("m4399_click_captcha_view"));
        // Taps land at (50, 30), (100, 60) and so on up to (250, 150). Only the first four count,
        // each doubled, so (50, 30) is reported as (100, 60).
        for (int i = 1; i <= 5; i++) {
            touch(image, MotionEvent.ACTION_DOWN, 50 * i, 30 * i);
        }
        refreshAfterCountdown(layout);
        // The 272 x 153 image scales to 544 x 306; a fifth tap is ignored.
        assertEquals(Arrays.asList(Arrays.asList(Pair.create(100, 60), Pair.create(200, 120), Pair.create(300, 180),
                Pair.create(400, 240)), "refresh true"), heard);
    }

    @Test
    public void webCaptchaPassReachesTheCallerWithItsParams() throws Exception {
        // The dialog's result callback is heard::add, so its ApiResult lands in the same list;
        // "ab7" comes back as ab_id.
        SmVerifyDialog dialog = new SmVerifyDialog(game, "http://127.0.0.1:9/captcha.html", "ab7", heard::add) {
        };
        dialog.show();
        WebView web = dialog.findViewById(ResUtils2.id("m4399_native_webview"));
        // The script object is read from Robolectric's record of the addJavascriptInterface call
        // under smVerify. setAccessible lets reflection call onSuccess even when the object's
        // class is not public.
        Object js = shadowOf(web).getJavascriptInterface("smVerify");
        java.lang.reflect.Method onSuccess = js.getClass().getMethod("onSuccess", String.class);
        onSuccess.setAccessible(true);
        // An answer whose pass is false reports nothing, so heard stays empty.
        onSuccess.invoke(js, "{\"rid\":\"r1\",\"pass\":false}");
        assertTrue(heard.isEmpty());
        onSuccess.invoke(js, "{\"rid\":\"r2\",\"pass\":true}");

        // The passing answer gives a successful ApiResult. Its VerifyParams hold the answer's rid
        // and pass as strings, the dialog's ab_id and type 2, and the dialog is then dismissed.
        ApiResult result = (ApiResult) heard.get(0);
        assertTrue(result.isSuccess());
        VerifyParams params = (VerifyParams) result.getData();
        assertEquals("r2", params.get("rid"));
        assertEquals("true", params.get("pass"));
        assertEquals("ab7", params.get("ab_id"));
        assertEquals("2", params.get("type"));
        assertFalse(dialog.isShowing());
    }
}
