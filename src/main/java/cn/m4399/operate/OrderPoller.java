package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.m4399.operate.recharge.order.history.OrderInquirer;

/**
 * Hands the answers of the account's order re-checks (message 1, arg1 the orders checked, the
 * check's callback as its object) to their callbacks on the main thread; stop() drops the answers
 * not yet handed, as when the account goes.
 */
class OrderPoller extends Handler {
    OrderPoller() {
        // Bound to the main looper, so callbacks run there whatever thread sends the message.
        super(Looper.getMainLooper());
    }

    @Override
    public void handleMessage(Message msg) {
        // Other messages, and other objects, are ignored.
        if (msg.what == 1 && msg.obj instanceof OrderInquirer.InquiryCallback) {
            ((OrderInquirer.InquiryCallback) msg.obj).onInquired(msg.arg1);
        }
    }

    void stop() {
        removeCallbacksAndMessages(null);
    }
}
