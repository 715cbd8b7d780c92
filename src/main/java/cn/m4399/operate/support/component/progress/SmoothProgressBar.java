/*
 * Draws load progress that only moves forward, animating each increase over 10 ms per step and
 * hiding the bar when an animated run reaches the maximum. When a full bar gets a lower value, it
 * restarts from zero, so one bar can serve page load after page load.
 */
package cn.m4399.operate.support.component.progress;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.Keep;

public class SmoothProgressBar extends ProgressBar {

    public SmoothProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Keeps a value inside 0..max, so a call with -5 and max 100 gives 0, and 150 gives 100.
     */
    private static int clamp(int progress, int max) {
        return progress < 0 ? 0 : Math.min(progress, max);
    }

    @Keep
    public synchronized void changeProgress(final int progress, final boolean animate) {
        if (isIndeterminate()) {
            return;
        }

        int currentProgress = getProgress();
        // A bar already at max that gets a lower value means a new load has begun: it goes back to
        // zero and is shown again, since an earlier animated run may have hidden it.
        if (currentProgress >= getMax() && clamp(progress, getMax()) < currentProgress) {
            currentProgress = 0;
            super.setProgress(0);
            setVisibility(View.VISIBLE);
        }
        // Any target at or below the current value is dropped, so the bar never moves backwards.
        // The clamp also stops an over-range target from animating past a full bar.
        if (clamp(progress, getMax()) <= currentProgress) {
            return;
        }

        ObjectAnimator objAnim = ObjectAnimator.ofInt(this, "progress", currentProgress, progress);
        // The time grows with the distance: going from 20 to 70 takes 50 × 10 = 500 ms.
        objAnim.setDuration(Math.abs(progress - currentProgress) * 10L);
        if (animate) {
            objAnim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Only a target equal to the max hides the bar. A non-animated call leaves the
                    // bar shown at 100%.
                    if (progress == getMax()) {
                        setVisibility(View.GONE);
                    }
                }
            });
        }
        objAnim.setInterpolator(getInterpolator());
        objAnim.start();
        // The target is also stored directly, so the state holds the final value while the
        // animator steps toward it.
        super.setProgress(progress);
    }
}
