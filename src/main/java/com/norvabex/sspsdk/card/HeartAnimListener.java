package com.norvabex.sspsdk.card;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.norvabex.sspsdk.component.button.DownloadButtonView;

/** Sets the shaken download button straight again when its animation stops. */
class HeartAnimListener extends AnimatorListenerAdapter {
    private final DownloadButtonView button;

    HeartAnimListener(DownloadButtonView button) {
        this.button = button;
    }

    /**
     * Only a cancel sets the button straight; an animation that ends on its own leaves whatever
     * rotation it stopped at.
     */
    @Override
    public void onAnimationCancel(Animator animation) {
        button.setRotation(0);
    }
}
