package cn.m4399.operate.recharge.order.history;

/**
 * Storage behind OrderInquirer. It is only called while OrderInquirer's lock is held.
 */
abstract class OrderStore {
    abstract OrderRecord[] queryByFlag(int flag);

    abstract OrderRecord[] all();

    /**
     * Update the order’s status and pending num.
     */
    abstract void update(String orderNo, int status, int increasedPending);
}
