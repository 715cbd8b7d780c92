/*
 * When run, tells the task's listener that the download with the task's key failed.
 */
package com.norvabex.sspsdk.download;

class DownloadFailedRunnable implements Runnable {
    private final ApkDownloadTask task;

    DownloadFailedRunnable(ApkDownloadTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.listener.onFailed(task.downloadKey);
    }
}
