/*
 * Holds orders in two static queues, split by whether their pending field is zero (normal) or not
 * (abnormal), and fills them from the current order history.
 */
package cn.m4399.operate.recharge.order.history;

import cn.m4399.operate.Logger2;
import cn.m4399.operate.PayManager;

import java.util.concurrent.LinkedBlockingDeque;

public abstract class OrderQueue {
    private static final LinkedBlockingDeque abnormalQueue = new LinkedBlockingDeque();
    private static final LinkedBlockingDeque normalQueue = new LinkedBlockingDeque();

    static void clearQueues() {
        // Only the abnormal queue is emptied; the normal queue keeps its orders.
        synchronized (abnormalQueue) {
            abnormalQueue.clear();
        }
    }

    static void enqueueOrders() {
        if (null == current()) {
            return;
        }
        OrderRecord[] orders = current().getOrders();

        if (null == orders) {
            return;
        }

        for (OrderRecord record : orders) {
            if (null == record) {
                continue;
            }

            // Null records are skipped, and an interrupted put is logged while the loop goes on
            // with the next record.
            try {
                if (record.pending == 0) {
                    normalQueue.put(record);
                } else {
                    abnormalQueue.put(record);
                }
            } catch (InterruptedException e) {
                Logger2.error("Put new InqOrder into InqQueue interrupted.");
            }
        }
    }

    private static OrderInquirer current() {
        return PayManager.getInstance().getOrderHistory();
    }

    public abstract void getOrders();
}
