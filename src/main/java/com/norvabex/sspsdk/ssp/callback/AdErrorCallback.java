package com.norvabex.sspsdk.ssp.callback;

/** Receives an ad's failure: a code and its message. */
public interface AdErrorCallback {
    /**
     * code identifies the failure; message is its text, for logs.
     */
    void onError(int code, String message);
}
