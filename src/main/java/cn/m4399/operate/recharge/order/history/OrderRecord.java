package cn.m4399.operate.recharge.order.history;

/**
 * One stored order. status is reset to 0 once the server confirms the order.
 */
public abstract class OrderRecord {
    public String orderNo;
    public int status;
    /**
     * Non-zero when the order is abnormal.
     */
    public int pending;
}
