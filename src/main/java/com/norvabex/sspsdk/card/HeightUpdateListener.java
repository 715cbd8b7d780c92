/*
 * Drives the download card's height from a float ValueAnimator, with one layout update per frame.
 */
package com.norvabex.sspsdk.card;

import android.animation.ValueAnimator;
import android.view.ViewGroup;

/** Gives the download card the animated height. */
class HeightUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    private final DownloadCardView card;

    HeightUpdateListener(DownloadCardView card) {
        this.card = card;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        ViewGroup.LayoutParams params = card.getLayoutParams();
        if (params != null) {
            // The animated Float is unboxed and truncated, so 152.7 becomes 152 pixels.
            params.height = (int) (float) (Float) animation.getAnimatedValue();
            card.setLayoutParams(params);
        }
    }
}
