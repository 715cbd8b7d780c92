package com.norvabex.sspsdk.card;

import android.content.Context;

import com.norvabex.sspsdk.IQYNative;
import com.norvabex.sspsdk.QyAdSlot;
import com.norvabex.sspsdk.ad.RewardVideoAdRunnable;
import com.norvabex.sspsdk.core.ad.AdOrder;
import com.norvabex.sspsdk.thread.ThreadManager;

/** A reward video of a download ad: hands itself to the listener once built. */
public class RewardVideoAdView extends RewardVideoAdData {
    public RewardVideoAdView(Context context, QyAdSlot slot, AdOrder order, IQYNative.RewardVideoAdListener listener) {
        super(slot, slot.getVideoAdOrientation(), order);
        // The listener is reached through RewardVideoAdRunnable on ThreadManager's executor, not
        // directly from this constructor.
        ThreadManager.getExecutor().execute(new RewardVideoAdRunnable(listener, this));
    }
}
