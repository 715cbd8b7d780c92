/*
 * Wraps one Android MediaPlayer so that every call that changes it is posted to a handler on the
 * player looper, which runs those calls one at a time in the order they were posted. Player events
 * come back through the listener methods and are passed to a callback executor. There they change
 * the numeric state of the PlayerView reached through PlayerCallbackImpl and call its notifyState.
 * A handler on the timer looper arms a timeout when a data source is loaded and when buffering
 * starts. If that timeout fires, it is fed into onError as code -110, the same path that failed
 * player operations use with code -1. onError then either retries the load or sets the view's
 * state to -1 and reports an event.
 */
package com.norvabex.sspsdk.player;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Surface;

import androidx.annotation.NonNull;

import com.norvabex.sspsdk.app.AppInfo;
import com.norvabex.sspsdk.constant.AdEvent;
import com.norvabex.sspsdk.tracking.AdEventReporter;
import com.norvabex.sspsdk.thread.ThreadManager;
import com.norvabex.sspsdk.util.AppContext;
import com.norvabex.sspsdk.util.Logger2;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Controller for media player.
 */
class MediaPlayerController implements
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnVideoSizeChangedListener {

    /**
     * Runs on the caller's thread, not on the player handler; returns 0 when no player exists yet,
     * when release has cleared it, or when the player throws in a state that does not allow the
     * query.
     */
    int getCurrentPosition() {
        try {
            return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
        } catch (Exception e) {
            Logger2.log("ssp_media", state + ", getCurrentPosition: ", e);
            return 0;
        }
    }

    /**
     * Uses the same rule as getCurrentPosition, so 0 can mean "no player", "query failed" or a
     * real zero duration.
     */
    int getDuration() {
        try {
            return mediaPlayer != null ? mediaPlayer.getDuration() : 0;
        } catch (Exception e) {
            Logger2.log("ssp_media", state + ", getDuration: ", e);
            return 0;
        }
    }

    /**
     * Every runnable below that touches mediaPlayer is posted here, so it runs only after the
     * creation posted by the constructor.
     */
    private final Handler playerHandler;

    /**
     * Set by setDataSource; in the shown code it is only used as a prefix for log messages.
     */
    int state = 0;
    /**
     * Assigned and cleared only inside runnables on playerHandler; the getters read it from other
     * threads.
     */
    MediaPlayer mediaPlayer = null;

    private PlaybackCallback callback = null;

    /**
     * Set when the timeout fires and cleared on each new data source; onPrepared checks it so that
     * a prepare arriving after a timeout is dropped.
     */
    private final AtomicBoolean timedOut = new AtomicBoolean(false);
    private final static int MSG_PLAYER_TIMEOUT = 110;
    /**
     * Static, so a value passed to setTimeout on any controller applies to all of them, including
     * ones that already exist.
     */
    private static int timeoutMs = 20000;
    /**
     * Runs on the timer looper, separate from the player looper, so the timeout message is handled
     * even while the player thread is busy.
     */
    private final Handler timeoutHandler = new Handler(ThreadManager.getTimerLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            int playerState = state;
            switch (msg.what) {
                case MSG_PLAYER_TIMEOUT:
                    handleTimeout(MediaPlayerController.this);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Reports the timeout as error code -110 through the normal error path. onError treats -110
     * as a timeout event.
     */
    private static void handleTimeout(MediaPlayerController controller) {
        // The flag is set before onError is called, so an onPrepared that arrives later is
        // ignored.
        controller.timedOut.set(true);
        controller.onError(controller.mediaPlayer, MediaPlayer.MEDIA_ERROR_TIMED_OUT, 0);
    }

    /**
     * mediaPlayer stays null until the player thread runs this runnable, and the constructor posts
     * it before any other runnable.
     */
    private void createMediaPlayer() {
        playerHandler.post(new Runnable() {
            @Override
            public void run() {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setScreenOnWhilePlaying(true);
                // Registers this controller for all six listeners, so every player event reaches
                // the methods below.
                mediaPlayer.setOnPreparedListener(MediaPlayerController.this);
                mediaPlayer.setOnCompletionListener(MediaPlayerController.this);
                mediaPlayer.setOnBufferingUpdateListener(MediaPlayerController.this);
                mediaPlayer.setOnErrorListener(MediaPlayerController.this);
                mediaPlayer.setOnInfoListener(MediaPlayerController.this);
                mediaPlayer.setOnVideoSizeChangedListener(MediaPlayerController.this);
            }
        });
    }

    /**
     * Any exception is passed to onError as what -1, which either retries the load or moves the
     * view to state -1.
     */
    void pause() {
        playerHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mediaPlayer != null) {
                        mediaPlayer.pause();
                    }
                } catch (Exception e) {
                    Logger2.log("ssp_media", state + ", start: ", e);
                    onError(mediaPlayer, -1, 0);
                }
            }
        });
    }

    /**
     * prepareAsync returns at once; success arrives in onPrepared and failure in onError.
     */
    public void prepare() {
        playerHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mediaPlayer != null) {
                        mediaPlayer.prepareAsync();
                    }
                } catch (Exception e) {
                    Logger2.log("ssp_media", MediaPlayerController.this.state + ", prepareAsync: ", e);
                    onError(mediaPlayer, -1, 0);
                }
            }
        });
    }

    /**
     * VolumeSetter maps the value to either mute or full volume.
     */
    void setVolume(float volume) {
        playerHandler.post(new VolumeSetter(this, volume));
    }

    /**
     * Zero and negative values are ignored, so the previous timeout stays in effect.
     */
    void setTimeout(int timeout) {
        if (timeout > 0) {
            timeoutMs = timeout;
        }
    }

    /**
     * The state is stored on the caller's thread before posting, so runnables already waiting in
     * the queue log the new value.
     */
    void setDataSource(final int state, @NonNull final String url) {
        this.state = state;
        Logger2.log("ssp_player", state + ", data: " + url, null);
        playerHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mediaPlayer != null) {
                        Map<String, String> headers = new HashMap<>();
                        // The user agent from AppInfo, with the SDK version appended, is sent as a
                        // request header for the media URL.
                        headers.put("User-Agent", AppInfo.getInstance().getUserAgent() + ";QYPlayer/Android/"
                                + AppInfo.getInstance().getSdkVersion());
                        mediaPlayer.setDataSource(AppContext.getContext(), Uri.parse(url), headers);
                        // Preparing starts straight after the source is set, so a separate
                        // prepare() call is not needed for this load.
                        mediaPlayer.prepareAsync();

                        // Clearing pending messages first leaves only one timeout armed, measured
                        // from this load; with the default 20000 ms, handleTimeout runs if
                        // onPrepared has not cancelled the message within 20 s.
                        timedOut.set(false);
                        timeoutHandler.removeMessages(MSG_PLAYER_TIMEOUT);
                        timeoutHandler.sendEmptyMessageDelayed(MSG_PLAYER_TIMEOUT, timeoutMs);
                    } else {
                        // With no player, for example after release, the load fails at once as
                        // error -1.
                        onError(mediaPlayer, -1, 0);
                    }
                } catch (Exception e) {
                    Logger2.log("ssp_media", state + ", setDataSource: ", e);
                    onError(mediaPlayer, -1, 0);
                }
            }
        });
    }

    void seekTo(final long position) {
        playerHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mediaPlayer != null) {
                        // From API 26 the seek goes to the closest frame; older versions take an
                        // int millisecond position.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            mediaPlayer.seekTo(position, MediaPlayer.SEEK_CLOSEST);
                        } else {
                            mediaPlayer.seekTo((int) position);
                        }
                    }
                } catch (Exception e) {
                    Logger2.log("ssp_media", state + ", start: ", e);
                    onError(mediaPlayer, -1, 0);
                }
            }
        });
    }

    /**
     * Failures here are only logged; they do not go through onError.
     */
    void setSurface(final Surface surface) {
        playerHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mediaPlayer != null) {
                        mediaPlayer.setSurface(surface);
                    }
                } catch (Exception e) {
                    Logger2.log("ssp_media", state + ", start: ", e);
                }
            }
        });
    }

    /**
     * The MediaPlayer does not exist yet when the constructor returns; it is created once the
     * player thread runs the posted runnable.
     */
    MediaPlayerController(PlaybackCallback callback) {
        this.callback = callback;
        playerHandler = new Handler(ThreadManager.getPlayerLooper());
        createMediaPlayer();
    }

    /**
     * Called on the caller's thread before anything is posted, so a pending timeout cannot fire
     * while release, reset or stop is still waiting in the queue.
     */
    private void cancelTimeout() {
        if (timeoutHandler.hasMessages(MSG_PLAYER_TIMEOUT)) {
            timeoutHandler.removeMessages(MSG_PLAYER_TIMEOUT);
        }
    }

    /**
     * After the runnable runs, mediaPlayer is null: guarded operations do nothing, and
     * setDataSource reports error -1.
     */
    void release() {
        cancelTimeout();
        playerHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The surface is detached before the player is released.
                    mediaPlayer.setSurface(null);
                    mediaPlayer.release();
                } catch (Exception e) {
                    Logger2.log("ssp_media", state + ", release: ", e);
                }
                // Cleared even when release threw, so this controller never reuses the old player.
                mediaPlayer = null;
            }
        });
    }

    /**
     * reset returns the player to idle, so setDataSource must run again before playback.
     */
    void reset() {
        cancelTimeout();
        playerHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mediaPlayer != null) {
                        mediaPlayer.reset();
                    }
                } catch (Exception e) {
                    Logger2.log("ssp_media", state + ", reset: ", e);
                    onError(mediaPlayer, -1, 0);
                }
            }
        });
    }

    void start() {
        playerHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mediaPlayer != null) {
                        mediaPlayer.start();
                    }
                } catch (Exception e) {
                    Logger2.log("ssp_media", state + ", start: ", e);
                    onError(mediaPlayer, -1, 0);
                }
            }
        });
    }

    /**
     * Failures are only logged and do not reach onError.
     */
    void stop() {
        cancelTimeout();
        playerHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    mediaPlayer.stop();
                } catch (Exception e) {
                    Logger2.log("ssp_media", state + ", stop: ", e);
                }
            }
        });
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, final int percent) {
        if (callback != null) {
            ThreadManager.getCallbackExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    ((PlayerView.PlayerCallbackImpl) callback).playerView.adData.getSlotId();
                }
            });
        }
    }

    /**
     * Moves the view to state 8 and notifies, then to 9 if playLimit is positive or to 11
     * otherwise and notifies again, so listeners see both steps in order.
     */
    @Override
    public void onCompletion(MediaPlayer pre) {
        if (callback != null) {
            ThreadManager.getCallbackExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    PlayerView.PlayerCallbackImpl impl = (PlayerView.PlayerCallbackImpl) callback;

                    impl.playerView.state = 8;
                    impl.playerView.notifyState(impl.playerView.state);

                    impl.playerView.adData.getSlotId();

                    if (impl.playerView.playLimit > 0) {
                        impl.playerView.state = 9;
                    } else {
                        impl.playerView.state = 11;
                    }
                    impl.playerView.notifyState(impl.playerView.state);
                }
            });
        }
    }

    /**
     * Called by the player, by handleTimeout with -110, and by the operations above with -1.
     * Returning true tells MediaPlayer the error was handled, so it does not go on to call
     * onCompletion.
     */
    @Override
    public boolean onError(MediaPlayer pre, final int what, final int extra) {
        if (callback != null) {
            ThreadManager.getCallbackExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    PlayerView.PlayerCallbackImpl impl = (PlayerView.PlayerCallbackImpl) callback;
                    Logger2.log("ssp_player", impl.playerView.adData.getSlotId()
                            + ", onError \u2014\u2014> STATE_ERROR \u2014\u2014\u2014\u2014 what\uff1a"
                            + what + ", extra: " + extra, null);
                    // -38 is reported for calls made in an invalid player state and is ignored
                    if (what != -38 && extra != -38) {
                        // Example: what -1 becomes an HTTP error event; what -110 from
                        // handleTimeout becomes a timeout event.
                        AdEvent event = AdEvent.AD_EVENT_FAILURE_HTTP_ERROR;
                        // Codes -100 and -110 are reported as a timeout event; every other code is
                        // reported as an HTTP error event.
                        if (what == -100 || what == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
                            event = AdEvent.AD_EVENT_FAILURE_TIMEOUT;
                        }
                        // If PlayerView allows a retry for this retry count and event, the view
                        // reloads and no state change or report happens.
                        if (PlayerView.isRetryable(impl.playerView, impl.playerView.retryCount, event)) {
                            impl.playerView.loadWithTimeout();
                            return;
                        }
                        impl.playerView.state = -1;
                        HashMap<String, String> params = new HashMap<>();
                        // The raw what and extra codes go with the report as pec and pem.
                        params.put("pec", String.valueOf(what));
                        params.put("pem", String.valueOf(extra));
                        AdEventReporter.getInstance().reportCreativeEvent(impl.playerView.adData, event, params);
                        impl.playerView.notifyState(impl.playerView.state);
                    }
                }
            });
        }
        return true;
    }

    /**
     * Returns false, so the info event is not marked as handled.
     */
    @Override
    public boolean onInfo(MediaPlayer mp, final int what, final int extra) {
        if (callback != null) {
            ThreadManager.getCallbackExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    PlayerView.PlayerCallbackImpl impl = (PlayerView.PlayerCallbackImpl) callback;
                    impl.playerView.adData.getSlotId();
                    int previousState = impl.playerView.state;
                    // Rendering start always sets state 4, whatever the previous state was.
                    if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                        impl.playerView.state = 4;
                        impl.playerView.notifyState(impl.playerView.state);
                    } else {
                        // Buffering start: from 5 or 7 the state becomes 7, from any other state
                        // it becomes 6; for example 4 goes to 6 and 5 goes to 7.
                        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                            if (impl.playerView.state != 5 && impl.playerView.state != 7) {
                                impl.playerView.state = 6;
                            } else {
                                impl.playerView.state = 7;
                            }
                            impl.playerView.adData.getSlotId();
                            impl.playerView.notifyState(impl.playerView.state);
                            return;
                        }
                        // Buffering end: 6 goes to 4 and 7 goes to 5; any other state stays as it
                        // is and is not notified.
                        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                            if (impl.playerView.state == 6) {
                                impl.playerView.state = 4;
                                impl.playerView.notifyState(impl.playerView.state);
                                impl.playerView.adData.getSlotId();
                            }
                            if (impl.playerView.state != 7) {
                                return;
                            }
                            impl.playerView.state = 5;
                            impl.playerView.notifyState(impl.playerView.state);
                        }
                    }
                    impl.playerView.adData.getSlotId();
                }
            });
        }

        // This runs directly in the listener, not on the executor, so the timeout is armed as soon
        // as buffering starts; a stall longer than timeoutMs ends in handleTimeout, and buffering
        // end disarms it.
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            timeoutHandler.sendEmptyMessageDelayed(MSG_PLAYER_TIMEOUT, timeoutMs);
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            timeoutHandler.removeMessages(MSG_PLAYER_TIMEOUT);
        }

        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // After a timeout the prepared event is dropped entirely, so the view keeps whatever state
        // the error path gave it.
        if (callback != null && !timedOut.get()) {
            timeoutHandler.removeMessages(MSG_PLAYER_TIMEOUT);
            ThreadManager.getCallbackExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    final PlayerView.PlayerCallbackImpl impl =
                            (PlayerView.PlayerCallbackImpl) callback;
                    // After prepare the view is marked paused.
                    impl.playerView.paused.set(true);
                    impl.playerView.adData.getSlotId();

                    int state = impl.playerView.state;
                    // In state 5 nothing changes. Otherwise the state becomes 2, and also 3 when
                    // the surface is already ready.
                    if (impl.playerView.state != 5) {
                        impl.playerView.state = 2;
                        impl.playerView.notifyState(impl.playerView.state);

                        // only after surface ready.
                        if (impl.playerView.surfaceReady.get()) {
                            impl.playerView.state = 3;
                            impl.playerView.notifyState(impl.playerView.state);
                        }
                    }
                }
            });
        }
    }

    /**
     * Width and height are passed on to a VideoSizeUpdater.
     */
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, final int width, final int height) {
        if (callback != null) {
            ThreadManager.getCallbackExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    PlayerView.PlayerCallbackImpl impl = (PlayerView.PlayerCallbackImpl) callback;
                    // The size update itself runs on the task executor.
                    ThreadManager.getTaskExecutor().execute(new VideoSizeUpdater(impl, width, height));
                    impl.playerView.adData.getSlotId();
                }
            });
        }
    }

}
