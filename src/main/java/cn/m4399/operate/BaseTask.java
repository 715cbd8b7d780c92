package cn.m4399.operate;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

/**
 * A task whose work runs off the main thread; its progress and its result reach the callback on
 * the main thread.
 */
public abstract class BaseTask {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    protected abstract TaskResult execute(TaskEnv env);

    public void start(final TaskCallback callback) {
        // env carries the main handler, so progress the task reports reaches the callback on the
        // main thread.
        final TaskEnv env = new TaskEnv(mainHandler, callback);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // execute must return a result, because a null one fails in the runnable posted
                // below.
                final TaskResult result = execute(env);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // onResult always comes before onFinish.
                        callback.onResult(result.isSuccess(), result.message);
                        callback.onFinish();
                    }
                });
            }
        });
    }
}
