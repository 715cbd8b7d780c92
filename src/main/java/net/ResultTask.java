package net;

import cn.m4399.operate.Callback;

/** Runs a request like {@link ResponseTask}, its result the response parsed into a class. */
class ResultTask {
    /**
     * Uses ResponseTask's worker pool, and the callback runs on the main thread.
     */
    void enqueue(Request request, Class cls, Callback callback) {
        ResponseTask.run(request, cls, callback);
    }
}
