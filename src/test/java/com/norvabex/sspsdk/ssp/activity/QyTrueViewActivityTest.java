/*
 * Plays a reward video ad end to end under Robolectric. show loads the slot through QySdk and
 * attaches SspTests.Heard, then shows the ad from a host activity and builds QyTrueViewActivity
 * from the intent the host started. It hands the player a surface and runs the main looper until
 * the show event is heard. ShadowMediaPlayer reports a 15 s clip, and play advances the looper
 * clock by whole seconds before waiting for a named event. The tests cover a full watch with its
 * tracker pings, leaving early through the back key's dialog, and an end card download that
 * reaches the install state.
 */
package com.norvabex.sspsdk.ssp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.norvabex.sspsdk.IQYNative;
import com.norvabex.sspsdk.IQyAd;
import com.norvabex.sspsdk.QySdk;
import com.norvabex.sspsdk.R;
import com.norvabex.sspsdk.SspTests;
import com.norvabex.sspsdk.component.button.DownloadButtonView;
import com.norvabex.sspsdk.download.ApkDownloadDao;
import com.norvabex.sspsdk.player.PlayerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import adserver.AdServer;

/** A reward video from the host's load and show to its reward and close; its end card's download. */
@RunWith(RobolectricTestRunner.class)
public class QyTrueViewActivityTest {
    private AdServer server;
    private Activity host;
    /**
     * Holds load errors and interaction events in the order they arrive. JUnit builds a new test
     * instance per test, so each test starts with this list empty.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = SspTests.startServerAndSdk();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // the device plays the 15 s clip: it starts rendering at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // Every source gets a 15000 ms duration and no preparation delay, and the
            // rendering-start info fires 100 ms in.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(15000, 0);
            info.scheduleInfoAtOffset(100, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
            return info;
        });
    }

    @After
    public void tearDown() throws Exception {
        // The player thread is drained before the server stops, so the players this test posted
        // are built while its application still exists.
        SspTests.drainPlayer();
        server.stop();
    }

    /** Loads and shows the slot's reward video; the device hands its player a surface. */
    private QyTrueViewActivity show(String codeId) throws Exception {
        final List<IQyAd> ads = new ArrayList<>();
        QySdk.createAdNative(host).loadRewardVideoAd(SspTests.slot(codeId), new IQYNative.RewardVideoAdListener() {
            @Override
            public void onRewardVideoAdLoad(IQyAd ad) {
                ads.add(ad);
            }

            @Override
            public void onError(int code, String message) {
                heard.add("error " + code);
            }
        });
        SspTests.waitFor("the reward ad", () -> !ads.isEmpty());
        ads.get(0).setAdInteractionListener(new SspTests.Heard(heard));
        ads.get(0).show(host);
        // The activity is built from the intent the host started, and window focus is given to it
        // as a device would.
        QyTrueViewActivity screen = Robolectric.buildActivity(QyTrueViewActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().windowFocusChanged(true).get();
        PlayerView player = screen.findViewById(R.id.qy_trueview_player);
        player.onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        SspTests.waitFor("the video to start", () -> {
            // Each step moves the main looper 50 ms, so the 100 ms rendering start comes within a
            // few steps.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return heard.contains("show");
        });
        return screen;
    }

    /** Plays on: the device's clock moves, the player's once-a-second progress follows. */
    private void play(int seconds, String until) throws Exception {
        // Moving the looper clock drives the player's progress. waitFor then idles until the named
        // event is heard.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        SspTests.waitFor(until, () -> heard.contains(until));
    }

    @Test
    public void aRewardVideoPlaysToItsRewardThenCloses() throws Exception {
        QyTrueViewActivity screen = show("reward-1");
        // 11 s of play reaches the reward. 5 s more, 16 s in all, passes the 15 s clip and
        // completes it.
        play(11, "reward");
        play(5, "complete");
        View close = screen.findViewById(R.id.qy_trueview_close_img);
        // The close image is visible once the clip has completed.
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertEquals("[show, reward, complete, close]", heard.toString());
        assertTrue(screen.isFinishing());
        // The event name is the assertion message, so a missing ping reports which one failed.
        for (String event : new String[]{"impression", "start", "incentiveTask", "complete", "close"}) {
            assertTrue(event, server.awaitPing(event, "reward-1-1"));
        }
    }

    @Test
    public void leavingEarlyGivesNoReward() throws Exception {
        server.setSlot("reward-2", "skippable");
        QyTrueViewActivity screen = show("reward-2");
        // Here "show" has already been heard, so this just moves the clip 4 s in before leaving.
        play(4, "show");
        screen.findViewById(R.id.qy_trueview_view).onKeyDown(KeyEvent.KEYCODE_BACK,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog exit = ShadowDialog.getLatestDialog();
        for (View v : exit.getWindow().getDecorView().getTouchables()) {
            // The back key opens an exit dialog, and only the button reading "放弃奖励" is clicked.
            if (v instanceof Button && "放弃奖励".contentEquals(((Button) v).getText())) {
                v.performClick();
            }
        }
        // Leaving before the end gives neither reward nor complete; only show and close are heard.
        assertEquals("[show, close]", heard.toString());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theEndCardsButtonDownloadsTheApp() throws Exception {
        server.setSlot("reward-3", "download");
        QyTrueViewActivity screen = show("reward-3");
        // 16 s passes the clip's end, so the end card and its download button are showing.
        play(16, "complete");
        DownloadButtonView button = screen.findViewById(R.id.qy_card_download_btn);
        button.performClick();
        String apkName = "com.norvabex.demo.reward31";
        // The button's text turns to "立即安装" once the download has finished.
        SspTests.waitFor("the download", () -> "立即安装".contentEquals(button.getText()));
        assertEquals(5, ApkDownloadDao.getInstance(screen).findByKey(apkName).getStatus());
        assertTrue(heard.contains("click"));
        // the impression left the order's tracking for the download
        assertTrue(server.awaitPing("downloaded", "reward-3-1"));
    }
}
