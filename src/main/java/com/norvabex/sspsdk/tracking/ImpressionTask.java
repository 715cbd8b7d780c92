package com.norvabex.sspsdk.tracking;

import com.norvabex.sspsdk.core.ad.AdOrder;
import com.norvabex.sspsdk.feedback.FeedbackReporter;

/** Notes a mini-drama ad's impression with the drama it belongs to. */
class ImpressionTask implements Runnable {
    private final AdOrder order;

    ImpressionTask(AdOrder order) {
        this.order = order;
    }

    @Override
    public void run() {
        // Entries are filed under the order's slot id, with each id following its label.
        FeedbackReporter.getInstance().log(order.getSlotId(), "drama impression:", order.getImpressionId(),
                "album:", order.getAlbumId(), "tv:", order.getTvId());
    }
}
