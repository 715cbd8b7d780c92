/*
 * Builds a full-screen ad from the first order a rule checker holds, wrapping it as
 * RewardVideoAdData with the slot's video orientation, then reports the result from a task on the
 * ThreadManager executor.
 */
package com.norvabex.sspsdk.ad.fullscreen;

import android.content.Context;

import com.norvabex.sspsdk.IQYNative;
import com.norvabex.sspsdk.QyAdSlot;
import com.norvabex.sspsdk.card.RewardVideoAdData;
import com.norvabex.sspsdk.core.ad.AdOrder;
import com.norvabex.sspsdk.core.ad.AdRuleChecker;
import com.norvabex.sspsdk.thread.ThreadManager;

import java.util.List;

/** Turns a full-screen answer into its ad: the first order, played like a reward video. */
public final class FullScreenAdHandler {
    private FullScreenAdHandler() {
    }

    public static void handle(QyAdSlot slot, AdRuleChecker checker, Context context,
                              final IQYNative.FullScreenAdListener listener) {
        List<AdOrder> orders = checker.getOrders();
        // The ad is built before dispatch, on the caller's thread; an empty order list leaves it
        // null, which the task turns into error 5, "no ad".
        final RewardVideoAdData ad = orders.isEmpty() ? null
                : new RewardVideoAdData(slot, slot.getVideoAdOrientation(), orders.get(0));
        ThreadManager.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (ad == null) {
                    listener.onError(5, "no ad");
                } else {
                    listener.onFullScreenAdLoad(ad);
                }
            }
        });
    }
}
