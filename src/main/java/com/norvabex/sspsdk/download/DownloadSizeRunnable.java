/*
 * When run, passes the total size and the bytes already on disk, both captured at construction, to
 * the task's listener under the task's key.
 */
package com.norvabex.sspsdk.download;

class DownloadSizeRunnable implements Runnable {
    private final ApkDownloadTask task;
    private final long total;
    private final long downloaded;

    DownloadSizeRunnable(ApkDownloadTask task, long total, long downloaded) {
        this.task = task;
        this.total = total;
        this.downloaded = downloaded;
    }

    @Override
    public void run() {
        task.listener.onSize(task.downloadKey, total, downloaded);
    }
}
