/*
 * Runnable that passes a progress value fixed when it was created, together with the task's
 * current download key, to the listener's two-argument onProgress.
 */
package com.norvabex.sspsdk.download;

class ProgressRunnable implements Runnable {
    final ApkDownloadTask task;
    final float progress;

    ProgressRunnable(ApkDownloadTask task, float progress) {
        this.task = task;
        this.progress = progress;
    }

    @Override
    public void run() {
        task.listener.onProgress(task.downloadKey, progress);
    }
}
