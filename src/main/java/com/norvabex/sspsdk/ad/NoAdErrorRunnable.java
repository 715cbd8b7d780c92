package com.norvabex.sspsdk.ad;

import com.norvabex.sspsdk.IQYNative;

/** Tells a reward listener the answer held no ad (code 5). */
class NoAdErrorRunnable implements Runnable {
    private final IQYNative.RewardVideoAdListener listener;

    NoAdErrorRunnable(IQYNative.RewardVideoAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // The same code and message that the other loaders use for an answer with no ads.
        listener.onError(5, "no ad");
    }
}
