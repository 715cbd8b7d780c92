package cn.m4399.operate.recharge.order.history;

/**
 * Storage behind OrderInquirer. It is only called while OrderInquirer's lock is held.
 */
public abstract class OrderStore {
    protected abstract OrderRecord[] queryByFlag(int flag);

    protected abstract OrderRecord[] all();

    /**
     * Update the order’s status and pending num.
     */
    protected abstract void update(String orderNo, int status, int increasedPending);
}
