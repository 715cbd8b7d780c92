/*
 * Carries a loaded reward video and its listener into a Runnable, so the load callback can be
 * posted to whichever executor or thread the caller chooses.
 */
package com.norvabex.sspsdk.ad;

import com.norvabex.sspsdk.IQYNative;
import com.norvabex.sspsdk.card.RewardVideoAdData;

/** Hands a loaded reward video to its listener. */
public class RewardVideoAdRunnable implements Runnable {
    private final IQYNative.RewardVideoAdListener listener;
    private final RewardVideoAdData data;

    public RewardVideoAdRunnable(IQYNative.RewardVideoAdListener listener, RewardVideoAdData data) {
        this.listener = listener;
        this.data = data;
    }

    @Override
    public void run() {
        listener.onRewardVideoAdLoad(data);
    }
}
