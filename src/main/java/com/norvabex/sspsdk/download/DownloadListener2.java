package com.norvabex.sspsdk.download;

/** Hears an APK download, on the main thread; each call names the download's key. */
public interface DownloadListener2 {
    /** Progress: bytes so far, percent, speed in KB/s. */
    void onProgress(String key, long downloaded, float percent, float speed);

    /** Paused at the percent. */
    void onProgress(String key, float percent);

    /** The file's size is known: total bytes and those already on disk. */
    void onSize(String key, long total, long downloaded);

    /**
     * Carries only the key; the cause of the failure is not passed on.
     */
    void onFailed(String key);

    void onComplete(String key, String path);
}
