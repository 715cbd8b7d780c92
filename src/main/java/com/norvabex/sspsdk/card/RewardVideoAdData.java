/*
 * Holds a loaded full-screen video ad and passes it to the activity that plays it. show parks the
 * ad in a class-wide slot and starts QyTrueViewActivity, which takes it through takeShowing;
 * taking clears the slot, so each show is handed out at most once.
 */
package com.norvabex.sspsdk.card;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.norvabex.sspsdk.IQYNative;
import com.norvabex.sspsdk.IQyAd;
import com.norvabex.sspsdk.QyAdSlot;
import com.norvabex.sspsdk.core.ad.AdOrder;
import com.norvabex.sspsdk.ssp.activity.QyTrueViewActivity;

/** A loaded reward (or full-screen) video: shown by QyTrueViewActivity. */
public class RewardVideoAdData implements IQyAd {
    /**
     * A single slot: a second show before the first is taken replaces it, and the earlier ad is
     * then never handed out.
     */
    private static RewardVideoAdData showing;
    private final QyAdSlot slot;
    private final int orientation;
    private final AdOrder order;
    private IQYNative.AdInteractionListener listener;

    public RewardVideoAdData(QyAdSlot slot, int orientation, AdOrder order) {
        this.slot = slot;
        this.orientation = orientation;
        this.order = order;
    }

    /** The ad the starting QyTrueViewActivity is to show; handed out once. */
    public static synchronized RewardVideoAdData takeShowing() {
        // Read and clear happen under the class lock that show also holds while writing, so a take
        // cannot interleave with a store.
        RewardVideoAdData data = showing;
        showing = null;
        return data;
    }

    @Override
    public void show(Activity activity) {
        synchronized (RewardVideoAdData.class) {
            showing = this;
        }
        activity.startActivity(new Intent(activity, QyTrueViewActivity.class));
    }

    @Override
    public View getAdView() {
        // Always null, since this ad has no inline view and is seen only through show.
        return null;
    }

    @Override
    public void setAdInteractionListener(IQYNative.AdInteractionListener listener) {
        // Kept for the playing screen to read through getListener; null until set.
        this.listener = listener;
    }

    public IQYNative.AdInteractionListener getListener() {
        return listener;
    }

    public QyAdSlot getSlot() {
        return slot;
    }

    /** 1 portrait, 2 landscape. */
    public int getOrientation() {
        return orientation;
    }

    public AdOrder getOrder() {
        return order;
    }
}
