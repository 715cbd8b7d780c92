package com.norvabex.sspsdk.net;

/** Receives an HTTP request's answer: its body, or an error code (-4 timeout). */
public interface AdRequestListener {
    void requestAd(String body, Callback callback);

    /**
     * Called when there is no body: a non-200 status, -4 on a timeout, -1 on other errors.
     */
    void onHttpError(int code, Callback callback);

    /** How the request went: HTTP status and time taken. */
    final class Callback {
        public final int status;
        public final long costMillis;

        public Callback(int status, long costMillis) {
            this.status = status;
            this.costMillis = costMillis;
        }
    }
}
