/*
 * Runnable that hands the task's saved file path to ApkFileUtils.install; doDownload posts it to
 * the main pool.
 */
package com.norvabex.sspsdk.download;

import com.norvabex.sspsdk.component.webview.ApkFileUtils;

class InstallRunnable implements Runnable {
    final ApkDownloadTask task;

    InstallRunnable(ApkDownloadTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        ApkFileUtils.install(task.saveFile.getAbsolutePath());
    }
}
