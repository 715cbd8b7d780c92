package com.norvabex.sspsdk.player;

import android.app.Activity;
import android.widget.ImageView;

import com.norvabex.sspsdk.component.imageview.QYNiceImageView;
import com.norvabex.sspsdk.ssp.callback.AdCallback;

/**
 * The controls of a video ad: shows the cover until the video plays, passes the player's states
 * and progress on to the player's AdCallback, and mutes, pauses and resumes the player.
 */
public class PlayerController extends VideoRenderer {
    private final QYNiceImageView cover;
    private PlayerView playerView;
    private boolean released;

    public PlayerController(Activity activity, String backgroundUrl) {
        super(activity);
        cover = new QYNiceImageView(activity);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cover.setImageUrl(backgroundUrl);
        addView(cover, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void attach(PlayerView view) {
        playerView = view;
    }

    @Override
    public void onStateChanged(int state) {
        // The cover hides at state 4, and only reset shows it again.
        if (state == 4) {
            cover.setVisibility(GONE);
        }
        // Without an attached view or its callback, states are dropped.
        AdCallback callback = playerView != null ? playerView.getAdCallback() : null;
        if (callback != null) {
            callback.onPlayStateChanged(state);
        }
    }

    @Override
    public void updateProgress(int percent, int position, int total, int remaining) {
        // Only the position is passed on; percent, total and remaining are not.
        AdCallback callback = playerView != null ? playerView.getAdCallback() : null;
        if (callback != null) {
            callback.onProgress(position);
        }
    }

    @Override
    public void reset() {
        cover.setVisibility(VISIBLE);
    }

    /**
     * attach must have run before these controls are used.
     */
    public void mute() {
        playerView.setVolume(0f, 0f);
    }

    public void unmute() {
        playerView.setVolume(1f, 1f);
    }

    public void pause() {
        playerView.pause();
    }

    public void resume() {
        playerView.resume();
    }

    public void togglePlayback() {
        if (playerView.isPlaying()) {
            pause();
        } else {
            resume();
        }
    }

    /** Releases the player once; the player's own release calls back here. */
    @Override
    public void release() {
        // The flag is set before the call, so the player's release calling back here returns at
        // once.
        if (!released) {
            released = true;
            playerView.release();
        }
    }
}
