package cn.m4399.operate;

import cn.m4399.operate.result.ApiResult;

/** Listeners of the account side of a payment. */
public abstract class Login {

    /** Passes the result of the payment in progress to the callback set for it. */
    public static class LoginListener implements Callback {
        private Callback callback;

        /**
         * Drops the callback, so a later result reaches no one.
         */
        public void reset() {
            callback = null;
        }

        public void setCallback(Callback callback) {
            this.callback = callback;
        }

        @Override
        public void onResult(ApiResult result) {
            // With no callback set, as after reset(), the result is dropped.
            if (callback != null) {
                callback.onResult(result);
            }
        }
    }
}
