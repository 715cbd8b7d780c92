/*
 * Runs a one-off ObjectAnimator on a named float property of a view, such as "alpha" or
 * "translationY", over the given duration.
 */
package com.norvabex.sspsdk.card;

import android.animation.ObjectAnimator;
import android.view.View;

/** Animates one float property of a card. */
final class CardAnimator {
    private CardAnimator() {
    }

    static void animate(View view, String property, float from, float to, long millis) {
        ObjectAnimator.ofFloat(view, property, from, to).setDuration(millis).start();
    }
}
