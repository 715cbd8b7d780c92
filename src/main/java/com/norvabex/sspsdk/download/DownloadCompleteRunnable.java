/*
 * When run, hands a finished download's file path to the task's listener, under the task's
 * download key.
 */
package com.norvabex.sspsdk.download;

class DownloadCompleteRunnable implements Runnable {
    private final ApkDownloadTask task;
    private final String path;

    DownloadCompleteRunnable(ApkDownloadTask task, String path) {
        this.task = task;
        this.path = path;
    }

    @Override
    public void run() {
        task.listener.onComplete(task.downloadKey, path);
    }
}
