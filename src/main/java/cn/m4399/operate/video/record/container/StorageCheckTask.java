/*
 * Executor job, first run 5 minutes after recording starts and then every 10 minutes, that checks
 * free space and reports to a StorageCheckListener.
 */
package cn.m4399.operate.video.record.container;

class StorageCheckTask implements Runnable {
    final StartRecordingCallback callback;

    StorageCheckTask(StartRecordingCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.service.checkFreeSpace(callback.checker, new StorageCheckListener(this));
    }
}
