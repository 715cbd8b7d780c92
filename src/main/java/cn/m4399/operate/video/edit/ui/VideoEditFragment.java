/*
 * Hosts a full-screen portrait editor that plays a video on a SurfaceView and lets the user pick a
 * start and end range on VideoEditSeekBarView. It then saves either the original file or a clipped
 * copy. The MediaPlayer is created when the surface appears and released when it goes away, with
 * savedPosition carrying the position across. A main-looper Handler drives a ticker that keeps the
 * seek bar in step with playback and stops at the chosen end. Publishing and exiting share one
 * AtomicBoolean lock, clipping runs through a chain of callback classes that reaches
 * showClipProgress, and finishEditing tears everything down once.
 */
package cn.m4399.operate.video.edit.ui;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import cn.m4399.operate.Callback;
import cn.m4399.operate.ContainerHelper;
import cn.m4399.operate.Logger2;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.ResultLoader;
import cn.m4399.operate.Stats;
import cn.m4399.operate.StorageChecker;
import cn.m4399.operate.VideoClipper;
import cn.m4399.operate.component.AbsFullScreenFragment;
import cn.m4399.operate.support.app.ActionButtonDialog;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.app.MessageDialog;
import faceauth.FaceAuthFlow;
import cn.m4399.operate.result.ApiResult;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edit video before submit.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class VideoEditFragment extends AbsFullScreenFragment {
    /**
     * Bound to the main looper, so the playback ticker and the delayed publish-lock release run on
     * the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Repeats about every 33 ms while playing and moves the seek bar to the player position. The
     * last delay is cut to the time left: end 10000 and position 9980 give 20 ms. Once the
     * position reaches the end handle it stops rescheduling. It pauses the player only when the
     * end handle lies before the full duration, because at the full duration the completion
     * listener handles the stop.
     */
    private final Runnable playbackTicker = new Runnable() {
        @Override
        public void run() {
            // The player can be released while a tick is still pending; a null player ends the
            // loop.
            if (mediaPlayer == null) {
                return;
            }

            int endTime = seekBar.getEndTime();
            int currentTime = mediaPlayer.getCurrentPosition();
            if (currentTime < endTime) {
                seekBar.scrollToTime(currentTime);
                handler.postDelayed(this, Math.min(33, endTime - currentTime));
            } else if (endTime != mediaPlayer.getDuration()) {
                pausePlayback();
            }
        }
    };

    /**
     * A shared lock for publish and confirmExit, so a save flow and an exit flow never overlap and
     * repeated taps during either are ignored.
     */
    private final AtomicBoolean publishing = new AtomicBoolean(false);
    /**
     * Lets finishEditing run its teardown at most once.
     */
    private final AtomicBoolean finishing = new AtomicBoolean(false);

    /**
     * An immutable description of one clip: source path, start and length in ms, and target path.
     */
    static class ClipRequest {
        public final String sourcePath;
        public final long startMs;
        public final long durationMs;
        public final String targetPath;

        public ClipRequest(String source, long startMs, long durationMs, String target) {
            this.sourcePath = source;
            this.startMs = startMs;
            this.durationMs = durationMs;
            this.targetPath = target;
        }

        @Override
        public boolean equals(@Nullable Object o) {
            // A null or other type gives false; TextUtils.equals treats two null paths as equal,
            // so all four fields must match for a repeat of lastClip to be detected.
            return (o instanceof ClipRequest)
                    && TextUtils.equals(sourcePath, ((ClipRequest) o).sourcePath)
                    && startMs == ((ClipRequest) o).startMs
                    && durationMs == ((ClipRequest) o).durationMs
                    && TextUtils.equals(targetPath, ((ClipRequest) o).targetPath);
        }
    }

    /**
     * Package-private because the clip callback classes reach this and clipManager directly.
     */
    FaceAuthFlow sessionHelper;
    VideoClipper clipManager;
    private String inputPath;
    private String outputPath;
    private MediaPlayer mediaPlayer;
    private ValueAnimator progressAnimator;
    /**
     * The last request that clipped successfully, set by ClipSaveCallback. It is null until then,
     * and prepareClip skips clipping when a new request equals it.
     */
    ClipRequest lastClip;
    private int videoWidth;
    private int videoHeight;
    /**
     * Captured in releasePlayer and sought back to in onPrepared, so a recreated surface resumes
     * where it was; it is 0 before the first release.
     */
    private int savedPosition;
    /**
     * True only between a startPlayback and the next pause or completion; the completion listener
     * ignores completions while it is false.
     */
    private boolean playRequested;
    private FrameLayout videoContainer;
    private SurfaceView surfaceView;
    private ImageButton playButton;
    private VideoEditSeekBarView seekBar;
    private FrameLayout tipsLayout;

    /**
     * Creates the session helper and clipper and reads the input and output paths from the
     * arguments. A failed verification closes the editor through finishEditing. This method always
     * returns true.
     */
    @Override
    protected boolean isReady() {
        sessionHelper = new FaceAuthFlow(getHostActivity());
        sessionHelper.verifyAndNotify(false, new Callback() {
            @Override
            public void onResult(ApiResult result) {
                if (!result.isSuccess()) {
                    finishEditing();
                }
            }
        });
        clipManager = new VideoClipper();

        BaseBundle intent = getArguments();
        inputPath = intent.getString("input");
        outputPath = intent.getString("output");

        return true;
    }

    @Override
    protected int getLayoutId() {
        return ResUtils2.layoutId("m4399_ope_video_edit");
    }

    @Override
    protected void initViews() {
        videoContainer = (FrameLayout) findView(ResUtils2.viewId("m4399_ope_id_fl_video"));
        surfaceView = (SurfaceView) findView(ResUtils2.viewId("m4399_ope_id_sv_video"));
        tipsLayout = (FrameLayout) findView(ResUtils2.viewId("m4399_ope_id_fl_tips"));
        playButton = (ImageButton) findView(ResUtils2.viewId("m4399_ope_id_ibtn_play"));
        seekBar = (VideoEditSeekBarView) findView(ResUtils2.viewId("m4399_ope_id_sb_seek_bar"));

        // Created before any listener can call seekAndPlay, which uses it for the animated jump to
        // the end handle.
        initProgressAnimator();

        setClickListener(ResUtils2.viewId("m4399_ope_id_ibtn_back"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmExit();
            }
        });
        setClickListener(ResUtils2.viewId("m4399_ope_id_btn_publish"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                publish();
            }
        });

        // The tips start hidden. They are shown only after a successful ResultLoader result, and
        // only when the user has not already confirmed them.
        hideTipsLayout();
        if (!isTipsOkayed()) {
            requestStoragePermission();
        }
        // Confirming persists the flag, so later sessions skip the load entirely.
        setClickListener(ResUtils2.viewId("m4399_ope_id_btn_tips_ok"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveTipsOkayed();
                hideTipsLayout();
            }
        });

        seekBar.setPath(inputPath);
        // Only changes reported with fromUser true react: playback pauses and the player seeks to
        // the dragged time.
        seekBar.setOnChangedListener(new VideoEditSeekBarView.OnChangedListener() {
            @Override
            public void onChanged(int time, boolean fromUser) {
                if (fromUser) {
                    pausePlayback();
                    seekAndPlay(time);
                }
            }
        });

        // Tapping the video toggles playback; taps do nothing while no player exists.
        videoContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        pausePlayback();
                    } else {
                        startPlayback();
                    }
                }
            }
        });

        surfaceView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Layout passes that leave the bounds unchanged do not resize the surface.
                if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                    updateSurfaceLayout();
                }
            }
        });

        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(@NonNull SurfaceHolder holder) {
                // A failing setup, such as an input path the player cannot open, is logged and
                // shown as the video error dialog.
                try {
                    prepareMediaPlayer(holder);
                } catch (Exception e) {
                    Logger2.error(e);
                    showVideoError();
                }
            }

            @Override
            public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
                // ignored
            }

            @Override
            public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
                // The player is tied to the surface: it is released here and rebuilt in
                // surfaceCreated, and releasePlayer keeps the position.
                pausePlayback();
                releasePlayer();
            }
        });
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Locks the host to portrait as soon as the fragment attaches.
        setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public boolean interceptBackPress() {
        // Back is always consumed and sent through the same exit flow as the back button.
        confirmExit();
        return true;
    }

    /**
     * Sizes the SurfaceView to the largest box with the video's aspect ratio inside its parent.
     * While any of the four sizes is 0 it returns and waits for a later call from the size or
     * layout listener.
     */
    private void updateSurfaceLayout() {
        ViewGroup parent = (ViewGroup) surfaceView.getParent();
        int spaceWidth = parent.getWidth();
        int spaceHeight = parent.getHeight();
        if (videoWidth == 0 || videoHeight == 0 || spaceWidth == 0 || spaceHeight == 0) {
            return;
        }
        ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
        // The cross-multiplied test avoids division. For space 1080x1920 and video 1920x1080,
        // 3686400 > 1166400, so the width is 1080 and the height is 1080*1080/1920 = 607. For
        // space 1080x1000 and video 720x1280 the test fails, so the width is 1000*720/1280 = 562
        // and the height is 1000.
        if (spaceHeight * videoWidth > spaceWidth * videoHeight) {
            params.width = spaceWidth;
            params.height = spaceWidth * videoHeight / videoWidth;
        } else {
            params.width = spaceHeight * videoWidth / videoHeight;
            params.height = spaceHeight;
        }
        surfaceView.setLayoutParams(params);
    }

    /**
     * A half-second decelerating animator whose values are player positions; each frame seeks with
     * no completion listener. seekAndPlay sets its range and cancelSeekAnimation stops it.
     */
    private void initProgressAnimator() {
        progressAnimator = new ValueAnimator();
        progressAnimator.setDuration(500);
        progressAnimator.setInterpolator(new DecelerateInterpolator());
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(@NonNull ValueAnimator animation) {
                seekTo((int) animation.getAnimatedValue(), null);
            }
        });
    }

    /**
     * Builds a fresh player for the given surface and prepares it asynchronously, so everything
     * that needs the duration waits for onPrepared.
     */
    private void prepareMediaPlayer(SurfaceHolder holder) throws IOException {
        mediaPlayer = new MediaPlayer();
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                .build();
        mediaPlayer.setAudioAttributes(attributes);
        mediaPlayer.setDisplay(holder);
        mediaPlayer.setScreenOnWhilePlaying(true);
        mediaPlayer.setDataSource(inputPath);
        mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer player, int width, int height) {
                videoWidth = width;
                videoHeight = height;
                updateSurfaceLayout();
            }
        });
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                // Color.alpha(0) is 0, a fully transparent colour, so the surface background stops
                // covering the video.
                surfaceView.setBackgroundColor(Color.alpha(0));
                // The real duration is known only once the player is prepared, so the range is set
                // here.
                seekBar.setRange(0, mediaPlayer.getDuration(), 1000);
                // Returns to the position saved by releasePlayer.
                seekAndPlay(savedPosition);
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                // Only playback started by startPlayback updates the UI here. Moving the seek bar
                // to the end makes the next startPlayback rewind to the start handle.
                if (playRequested) {
                    stopPlaybackTicker();
                    seekBar.scrollToTime(seekBar.getEndTime());
                    showPlayButton();
                    playRequested = false;
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer player, int i, int i1) {
                if (Logger2.isEnabled()) {
                    Logger2.log("video error: what %d, extra %d", i, i1);
                }
                showVideoError();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        mediaPlayer.prepareAsync();
    }

    /**
     * Starts playback only if the player is stopped. When the seek bar time is within 100 ms of
     * the end handle, it first seeks to the start handle and starts only in the seek-complete
     * callback, so playback never begins at the end.
     */
    private void startPlayback() {
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            if (isAtEnd()) {
                seekWithCallback(seekBar.getStartTime(), new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer player) {
                        hidePlayButton();
                        mediaPlayer.start();
                        playRequested = true;
                        startPlaybackTicker();
                    }
                });
            } else {
                hidePlayButton();
                mediaPlayer.start();
                playRequested = true;
                // The ticker is posted only after start() has run, in both branches.
                startPlaybackTicker();
            }
        }
    }

    /**
     * Acts only while the player is playing, so the drag, surface and finish paths can call it
     * when playback is already stopped.
     */
    private void pausePlayback() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            playRequested = false;
            stopPlaybackTicker();
            showPlayButton();
        }
    }

    private void hidePlayButton() {
        playButton.setVisibility(View.INVISIBLE);
    }

    private void showPlayButton() {
        playButton.setVisibility(View.VISIBLE);
        AlphaAnimation animation = new AlphaAnimation(0, 1);
        animation.setDuration(300);
        playButton.startAnimation(animation);
    }

    private void startPlaybackTicker() {
        handler.post(playbackTicker);
    }

    /**
     * Removes every pending tick, so no stale tick moves the seek bar after a pause.
     */
    private void stopPlaybackTicker() {
        handler.removeCallbacks(playbackTicker);
    }

    private void releasePublishLock() {
        publishing.set(false);
    }

    /**
     * Builds a request from the seek bar handles: start 2000 and end 9000 give duration 7000. A
     * request equal to lastClip reports SUCCESS at once without clipping again. Otherwise storage
     * is checked in the output file's parent directory, and the rest of the clip chain runs from
     * ClipPrepareCallback.
     */
    private void prepareClip(Callback callback) {
        ClipRequest request = new ClipRequest(inputPath, seekBar.getStartTime(),
                seekBar.getEndTime() - seekBar.getStartTime(), outputPath);
        if (request.equals(lastClip)) {
            callback.onResult(ApiResult.SUCCESS);
            return;
        }
        // File size in bytes plus 50000000, so a 120000000-byte input asks for 170000000 bytes.
        long spaceNeeded = new File(inputPath).length() + 50L * 1000 * 1000;
        new StorageChecker(spaceNeeded).check(getHostActivity(), "" + new File(outputPath).getParent(),
                new ClipPrepareCallback(this, request, callback));
    }

    /**
     * Show video clip progress dialog.
     */
    final void showClipProgress(ClipRequest request, Callback callback) {
        // Built non-cancelable; ClipProgressListener dismisses the dialog when the task reports
        // its result.
        BaseDialog.BaseDialogBuilder dialog = new BaseDialog.BaseDialogBuilder()
                .setLayoutRes(ResUtils2.layoutId("m4399_ope_video_edit_progress_dialog"))
                .setWidthRes(ResUtils2.dimenId("m4399_dialog_width_medium"))
                .setThemeRes(ResUtils2.styleId("m4399.Theme.Dialog.Base"))
                .setCancelable(false)
                .setTitle(ResUtils2.getString("m4399_ope_video_edit_progress_bar_dialog_title"));
        new ClipProgressDialog(this, getHostActivity(), dialog, request, callback).show();
    }

    /**
     * Saves the result and then closes the editor. With edits, the clip is made first and
     * outputPath is saved; without edits, the input file is saved as it is. After a save starts,
     * the lock stays held 500 ms longer so taps in that window are dropped; a failed clip releases
     * it at once.
     */
    private void publish() {
        if (!tryBeginPublish()) {
            return;
        }

        if (hasEdits()) {
            prepareClip(new Callback() {
                @Override
                public void onResult(ApiResult result) {
                    if (result.isSuccess()) {
                        saveToAlbum(outputPath);
                        releasePublishLockDelayed(500);
                    } else {
                        releasePublishLock();
                    }
                }
            });
        } else {
            saveToAlbum(inputPath);
            releasePublishLockDelayed(500);
        }
    }

    private void releasePublishLockDelayed(long delayMillis) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                releasePublishLock();
            }
        }, delayMillis);
    }

    /**
     * Hands the path to ContainerHelper and closes the editor only on success, so a failure leaves
     * the editor open.
     */
    private void saveToAlbum(String path) {
        ContainerHelper.subscribe(getHostActivity(), path, new Callback() {
            @Override
            public void onResult(ApiResult result) {
                if (result.isSuccess()) {
                    finishEditing();
                }
            }
        });
    }

    private boolean tryBeginPublish() {
        return publishing.compareAndSet(false, true);
    }

    /**
     * A tolerance of 100 ms on either side: with the end at 8000, positions 7900 to 8100 count as
     * the end.
     */
    private boolean isNearEnd(int pos) {
        return Math.abs(pos - seekBar.getEndTime()) <= 100;
    }

    private boolean isAtEnd() {
        int currentTime = seekBar.getCurrentTime();
        return isNearEnd(currentTime);
    }

    /**
     * Moves the player to a time without starting it, cancelling any running animation first. A
     * target equal to the end handle is animated from the later of the current position and 5000
     * ms before the end: position 2000 and end 12000 animate from 7000 to 12000. Other targets are
     * sought directly.
     */
    private void seekAndPlay(int target) {
        cancelSeekAnimation();
        if (mediaPlayer != null) {
            if (progressAnimator != null && target == seekBar.getEndTime()) {
                int min = Math.max(mediaPlayer.getCurrentPosition(), target - 5000);
                progressAnimator.setIntValues(min, target);
                progressAnimator.start();
            } else {
                seekTo(target, null);
            }
        }
    }

    private void cancelSeekAnimation() {
        if (progressAnimator != null && progressAnimator.isStarted()) {
            progressAnimator.cancel();
        }
    }

    private void seekWithCallback(int target, MediaPlayer.OnSeekCompleteListener callback) {
        cancelSeekAnimation();
        seekTo(target, callback);
    }

    /**
     * Replaces the seek-complete listener on every call, so a null callback clears one left by an
     * earlier seek. API 26 and later seek to the closest frame instead of a sync frame.
     */
    private void seekTo(int target, MediaPlayer.OnSeekCompleteListener callback) {
        if (mediaPlayer != null) {
            mediaPlayer.setOnSeekCompleteListener(callback);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mediaPlayer.seekTo(target, MediaPlayer.SEEK_CLOSEST);
            } else {
                mediaPlayer.seekTo(target);
            }
        }
    }

    /**
     * Post for duration statistics.
     *
     * @param duration Duration in milli.
     */
    final void reportDuration(long duration) {
        // Sends the duration as a string under the key "duration"; a JSON failure is only printed.
        try {
            Stats.report(77, new JSONObject()
                    .put("duration", Long.toString(duration))
                    .toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The exit flow, under the same lock as publish. Without edits it closes at once. Otherwise a
     * dialog offers three choices: discard and close, clip then remove outputPath through
     * ContainerHelper and close, or just dismiss. Every path releases the lock when it ends,
     * including a failed clip.
     */
    private void confirmExit() {
        if (!tryBeginPublish()) {
            return;
        }

        if (!hasEdits()) {
            finishEditing();
            releasePublishLock();
        } else {
            BaseDialog.BaseDialogBuilder dialog = new BaseDialog.BaseDialogBuilder()
                    .setLayoutRes(ResUtils2.layoutId("m4399_ope_video_edit_exit_dialog"))
                    .setWidthRes(ResUtils2.dimenId("m4399_dialog_width_medium"))
                    .setTitle(ResUtils2.getString("m4399_ope_video_edit_exit_dialog_title"))
                    .setCancelable(false)
                    .setNegativeButtonText(ResUtils2.getString("m4399_ope_video_edit_exit_dialog_negative_text"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            finishEditing();
                            releasePublishLock();
                        }
                    })
                    .setPositiveButtonText(ResUtils2.getString("m4399_ope_video_edit_exit_dialog_positive_text"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            prepareClip(new Callback() {
                                @Override
                                public void onResult(ApiResult result) {
                                    if (result.isSuccess()) {
                                        ContainerHelper.removeByKey(outputPath);
                                        finishEditing();
                                    }
                                    releasePublishLock();
                                }
                            });
                        }
                    });
            // An anonymous subclass used to wire the close button, which dismisses the dialog and
            // releases the lock without exiting.
            new ActionButtonDialog(getHostActivity(), dialog) {
                @Override
                protected void initData() {
                    final Dialog dialog = this;
                    setClickListenerById(ResUtils2.viewId("m4399_ope_id_ib_close"), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            releasePublishLock();
                        }
                    });
                }
            }.show();
        }
    }

    /**
     * Finishing only once.
     */
    private void finishEditing() {
        // compareAndSet lets only the first caller through; later calls from the error dialog,
        // exit or publish return at once.
        if (!finishing.compareAndSet(false, true)) {
            return;
        }

        // The player and clipper are released before the final verification, and the activity
        // finishes whatever that verification reports.
        pausePlayback();
        releasePlayer();
        clipManager.release();

        sessionHelper.verify(new Callback() {
            @Override
            public void onResult(ApiResult result) {
                finishActivity2();
            }
        });
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            // The position is kept before release for the next onPrepared.
            savedPosition = mediaPlayer.getCurrentPosition();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Counts as edited when either seek bar handle was moved; untouched handles mean the whole
     * input is used.
     */
    private boolean hasEdits() {
        return seekBar.isStartMoved() || seekBar.isEndMoved();
    }

    private void requestStoragePermission() {
        ResultLoader.load(new Callback() {
            @Override
            public void onResult(ApiResult result) {
                if (result.isSuccess()) {
                    showTipsLayout();
                }
            }
        });
    }

    private boolean isTipsOkayed() {
        // Defaults to false, so the first session runs the load that can show the tips.
        return Prefs.getBoolean("video_edit_tips_okayed", false);
    }

    private void saveTipsOkayed() {
        Prefs.putBoolean("video_edit_tips_okayed", true);
    }

    /**
     * With the tips visible, the video container loses its vertical margins; hideTipsLayout
     * restores 40 dp at the top and bottom.
     */
    private void showTipsLayout() {
        tipsLayout.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoContainer.getLayoutParams();
        params.topMargin = 0;
        params.bottomMargin = 0;
        videoContainer.setLayoutParams(params);
    }

    private void hideTipsLayout() {
        tipsLayout.setVisibility(View.GONE);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoContainer.getLayoutParams();
        int margin = ResUtils2.dp2px(40.0F);
        params.topMargin = margin;
        params.bottomMargin = margin;
        videoContainer.setLayoutParams(params);
    }

    /**
     * A non-cancelable error dialog whose only button closes the editor.
     */
    private void showVideoError() {
        BaseDialog.BaseDialogBuilder dialog = new BaseDialog.BaseDialogBuilder()
                .setTitle(ResUtils2.getString("m4399_ope_video_edit_video_error_dialog_title"))
                .setWidthRes(ResUtils2.dimenId("m4399_dialog_width_medium"))
                .setCancelable(false)
                .setPositiveButtonText(ResUtils2.getString("m4399_action_confirm"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        finishEditing();
                    }
                });
        new MessageDialog(getHostActivity(), dialog, ResUtils2.getString("m4399_ope_video_edit_video_error_dialog_message")).show();
    }
}
