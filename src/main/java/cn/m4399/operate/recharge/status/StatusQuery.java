/*
 * Offers three ways to learn about a pay result: QueryBase waits by adding the listener to the
 * SDK, PendingQuery asks the order info once, and ActivityQuery takes PendingQuery's way instead.
 */
package cn.m4399.operate.recharge.status;

import cn.m4399.operate.Callback;
import cn.m4399.operate.PayListener;
import cn.m4399.operate.PayManager;

import cn.m4399.operate.result.ApiResult;

public abstract class StatusQuery {
    private static final PayManager sdk = PayManager.getInstance();

    static class QueryBase {
        public void query(PayListener listener) {
            sdk.addListener(listener);
        }
    }

    static class PendingQuery {
        public void query(final PayListener listener) {
            sdk.getOrderInfo().query(new Callback() {
                @Override
                public void onResult(ApiResult v) {
                    // The API result's code and message are handed to the listener unchanged.
                    listener.onResult(v.code(), v.message());
                }
            });
        }
    }

    static class ActivityQuery extends QueryBase {
        @Override
        public void query(final PayListener listener) {
            // Asks the server for the order; a paid order ends the processing payment as paid.
            new PendingQuery().query(listener);
        }
    }
}
