package cn.m4399.operate;

import android.os.Handler;

/** What a running {@link BaseTask} reports through: its progress, from 0 to 1. */
public class TaskEnv {
    private final Handler handler;
    private final TaskCallback callback;

    TaskEnv(Handler handler, TaskCallback callback) {
        this.handler = handler;
        this.callback = callback;
    }

    public void setProgress(final float progress) {
        // Posted to the handler's thread, so the callback runs there whatever thread the task
        // reports from.
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onProgress(progress);
            }
        });
    }
}
