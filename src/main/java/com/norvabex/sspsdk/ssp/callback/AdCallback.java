package com.norvabex.sspsdk.ssp.callback;

import androidx.annotation.NonNull;

import com.norvabex.sspsdk.core.event.ClickEvent;

/** What a video ad's screen hears from its player: state changes, progress (ms) and clicks. */
public interface AdCallback {
    void onPlayStateChanged(int state);

    void onProgress(int position);

    /**
     * Implementations may rely on the event never being null.
     */
    void onAction(@NonNull ClickEvent event);
}
