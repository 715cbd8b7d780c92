package net;

import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.Callback;
import cn.m4399.operate.result.ApiResult;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs a request on a worker thread and hands its outcome to the callback on the main thread: a
 * result with the {@link Response} as its data, successful when a response came back.
 */
class ResponseTask {
    /**
     * A cached pool runs concurrent requests on separate threads and reuses idle threads.
     */
    private static final Executor WORKERS = Executors.newCachedThreadPool();

    void enqueue(Request request, Callback callback) {
        // With no class given, the callback's result carries the response itself.
        run(request, null, callback);
    }

    /** With a class, the result is the response parsed into it ({@link Response#parseAs}). */
    static void run(final Request request, final Class cls, final Callback callback) {
        // Both the network call and the parsing run off the main thread.
        WORKERS.execute(() -> {
            Response response = new HttpExecutor().execute(request);
            ApiResult result = cls != null ? response.parseAs(cls)
                    : new ApiResult(response.isReceived() ? ApiResult.SUCCESS : response.parseAs(null), response);
            // The callback always runs on the main thread, after parsing has finished.
            new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
        });
    }
}
