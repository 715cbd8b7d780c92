package com.norvabex.sspsdk.card;

/** A guide shown over the video for a while; taps on it go to its listener's host. */
interface CountDownTimer2 {
    void setListener(TapListener listener);

    /** Starts or resumes its countdown, if it has one. */
    default void start() {
    }

    default void pause() {
    }

    void reset();

    void hide();

    void destroy();

    interface TapListener {
    }
}
