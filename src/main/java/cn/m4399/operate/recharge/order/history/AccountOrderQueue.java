package cn.m4399.operate.recharge.order.history;

/** The logged-in player's order queue: handing its orders out empties the queue of abnormal orders. */
public class AccountOrderQueue extends OrderQueue {
    @Override
    public void getOrders() {
        // It only clears the queues; nothing is handed back to the caller.
        clearQueues();
    }
}
