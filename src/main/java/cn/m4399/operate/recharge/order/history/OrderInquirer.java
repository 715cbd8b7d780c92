/*
 * Re-asks the pay server about stored orders flagged 2 and records the ones it reports as paid.
 * startAbnormalCheck picks the flagged orders under a lock shared by all instances; a new thread
 * then hands one reporter per order to the app executor and waits for all of them before posting
 * message 1. Reporters write results back through updateOrder, which takes the same lock as
 * getOrders.
 */
package cn.m4399.operate.recharge.order.history;

import android.os.Handler;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.Logger2;
import cn.m4399.operate.SignUtils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

import net.Request;

import org.json.JSONObject;

public class OrderInquirer {
    private static final Object lock = new Object();
    private OrderStore store;
    private InquiryCallback callback;
    private Handler handler;

    public OrderInquirer(OrderStore store, Handler handler) {
        this.store = store;
        this.handler = handler;
    }

    /**
     * Always answers through handler message 1, with arg1 set to the number of orders reported and
     * the callback as its object.
     * The answer is 0 when there are none, in which case no thread is started.
     */
    void startAbnormalCheck(InquiryCallback callback) {
        this.callback = callback;
        // @formatter:off
        synchronized (lock) {
            // 1. Get all pending orders to be reported
            final OrderRecord[] records = store.queryByFlag(2);

            // 2. If none, return.
            if (null == records || records.length == 0) {
                handler.obtainMessage(1, 0, 0, callback).sendToTarget();
                return;
            }

            // 3. Report them.
            final int count = records.length;
            Logger2.info("Found abnormal order: %d", records.length);
            // Only the picking and the start happen under the lock; the requests and the wait run
            // on other threads, which is what lets reporters take the lock in updateOrder.
            new Thread() {
                @Override
                public void run() {
                    // One count per order; each reporter counts down once whatever its outcome, so
                    // await returns when all of them have finished.
                    CountDownLatch latch = new CountDownLatch(count);
                    Executor executor = AppContext.executor();

                    for (OrderRecord record : records) {
                        executor.execute(new OrderReporter(record, latch));
                    }

                    try {
                        latch.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } finally {
                        // In finally, so the handler is told even when the wait is interrupted;
                        // arg1 is the number of orders asked about, not the number found paid.
                        handler.obtainMessage(1, count, 0, callback).sendToTarget();
                    }
                }
            }.start();
        }
        // @formatter:on
    }

    public void updateOrder(String orderNo, int newStatus, int checkThreshold) {
        synchronized (lock) {
            store.update(orderNo, newStatus, checkThreshold);
        }
    }

    OrderRecord[] getOrders() {
        synchronized (lock) {
            return store.all();
        }
    }

    public interface InquiryCallback {
        /** The check is done: count orders were asked about. */
        void onInquired(int count);
    }

    private class OrderReporter implements Runnable {
        private final OrderRecord order;
        private final CountDownLatch latch;

        OrderReporter(OrderRecord order, CountDownLatch latch) {
            this.order = order;
            this.latch = latch;
        }

        @Override
        public void run() {
            // Retry the order
            try {
                JSONObject response = Request.get().url(SignUtils.apiUrl)
                        .addHeader("ac", "display")
                        .addHeader("porder", order.orderNo)
                        .executeSync().getJson();
                // Only a response with stat "success" and upstat 1 marks the order; any other
                // answer leaves it unchanged in memory and in the store.
                if (new JsonChecker().expect("success", "stat")
                        .expect(1, "upstat").check(response)) {
                    // Order checked.
                    order.status = 0;
                    updateOrder(order.orderNo, 0, 9);
                }
            } finally {
                // Counted down in finally, so a failing request cannot leave the waiting thread
                // blocked forever.
                latch.countDown();
            }
        }
    }
}
