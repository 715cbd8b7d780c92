/*
 * Library-internal handle for one download: the constructor creates a task and at once restores
 * any saved record for the config's key, reading the database on the calling thread, and every
 * other method forwards to that task.
 */
package com.norvabex.sspsdk.download;

import android.content.Context;

import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class ApkDownloader {
    private ApkDownloadTask task = null;
    public ApkDownloader(Context context, ApkDownloadConfig config,
                         DownloadListener2 listener) {
        task = new ApkDownloadTask(context);
        task.initFromConfig(config, listener);
    }
    public int getProgress() {
        return task.getProgress();
    }
    public int getStatus() {
        return task.getStatus();
    }
    public int getCommand() {
        return task.getCommand();
    }
    public void pause() {
        task.pause();
    }
    public void start() {
        task.start();
    }
    public void cancel() {
        task.cancel();
    }
}
