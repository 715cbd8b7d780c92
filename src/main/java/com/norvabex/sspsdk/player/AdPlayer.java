/*
 * Declares the controls a video ad player offers. They cover preparing an AdOrder (optionally with
 * a total duration and limit) and attaching a VideoRenderer and AdCallback. They also cover
 * seeking, volume and reset, and reading position, played time and lifecycle flags.
 */
package com.norvabex.sspsdk.player;

import androidx.annotation.NonNull;

import com.norvabex.sspsdk.core.ad.AdOrder;
import com.norvabex.sspsdk.ssp.callback.AdCallback;

/** A player of video ads. */
public interface AdPlayer {
    AdOrder getAdData();

    int getCurrentPosition();

    int getPlayedTime();

    AdCallback getAdCallback();

    int getLimit();

    int getTotalDuration();

    boolean isSuspended();

    boolean isResuming();

    boolean isFinished();

    void setVolume(float leftVolume, float rightVolume);

    void seekTo(long position);

    void setRenderView(VideoRenderer renderView);

    void prepare(@NonNull AdOrder ad);

    void prepareWithLimits(@NonNull AdOrder ad, int totalDuration, int limit);

    void setAdCallback(@NonNull AdCallback callback);

    void reset();
}
