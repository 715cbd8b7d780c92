package com.norvabex.sspsdk.player;

import android.content.Context;
import android.widget.FrameLayout;

/** The view over a PlayerView's video: it hears the player's states and progress. */
public abstract class VideoRenderer extends FrameLayout {
    protected VideoRenderer(Context context) {
        super(context);
    }

    /**
     * Called with the player that will report to this view.
     */
    public abstract void attach(PlayerView playerView);

    /**
     * State codes are the player's; PlayerController hides its cover at 4.
     */
    public abstract void onStateChanged(int state);

    /** Percent played, position, total and the time left to the limit, in ms. */
    public abstract void updateProgress(int percent, int position, int total, int remaining);

    public abstract void reset();

    public abstract void release();
}
