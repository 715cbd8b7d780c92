/*
 * Built with the video's pixel size. When run, it posts the resize through ThreadManager, then
 * centers the texture view at the largest size that fits inside the player.
 */
package com.norvabex.sspsdk.player;

import android.view.Gravity;
import android.widget.FrameLayout;

import com.norvabex.sspsdk.thread.ThreadManager;

/** Fits the video's surface into the player, keeping the video's aspect ratio. */
class VideoSizeUpdater implements Runnable {
    private final PlayerView.PlayerCallbackImpl callback;
    private final int width;
    private final int height;

    VideoSizeUpdater(PlayerView.PlayerCallbackImpl callback, int width, int height) {
        this.callback = callback;
        this.width = width;
        this.height = height;
    }

    @Override
    public void run() {
        ThreadManager.getInstance().post(new Runnable() {
            @Override
            public void run() {
                PlayerView view = callback.playerView;
                // An unknown video size, or a player not yet laid out, skips the resize and leaves
                // the current layout as it is.
                if (width <= 0 || height <= 0 || view.getWidth() <= 0 || view.getHeight() <= 0) {
                    return;
                }
                // Taking the smaller ratio keeps both sides inside the view. A 1920x1080 video in
                // a 1080x1920 view gives min(0.5625, 1.778) = 0.5625, so the surface becomes
                // 1080x607.
                float scale = Math.min(view.getWidth() / (float) width, view.getHeight() / (float) height);
                view.textureView.setLayoutParams(new FrameLayout.LayoutParams(
                        (int) (width * scale), (int) (height * scale), Gravity.CENTER));
            }
        });
    }
}
