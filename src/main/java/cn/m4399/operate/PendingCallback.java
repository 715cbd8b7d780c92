package cn.m4399.operate;

import cn.m4399.operate.result.ApiResult;

/**
 * Hands results on as a code and a message. A result with the pending code is passed on and the
 * callback waits for the final one; the first other result is passed on once, and later ones are
 * dropped.
 */
public abstract class PendingCallback {
    private final int pendingCode;
    private boolean done;

    public PendingCallback(int pendingCode) {
        this.pendingCode = pendingCode;
    }

    public abstract void onResult(int code, String message);

    public synchronized void deliver(ApiResult result) {
        if (done) {
            return;
        }
        // A pending code keeps done false. Any other code ends delivery, even for a result
        // delivered from within onResult.
        done = result.code() != pendingCode;
        onResult(result.code(), result.message());
    }
}
