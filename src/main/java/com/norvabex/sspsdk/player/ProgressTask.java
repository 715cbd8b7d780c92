/*
 * A TimerTask whose every run asks its PlayerView to update progress; it runs on the Timer's
 * thread.
 */
package com.norvabex.sspsdk.player;

import java.util.TimerTask;

/** The player's one-second progress tick. */
class ProgressTask extends TimerTask {
    private final PlayerView playerView;

    ProgressTask(PlayerView playerView) {
        this.playerView = playerView;
    }

    @Override
    public void run() {
        playerView.updateProgress();
    }
}
