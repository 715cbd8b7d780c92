package cn.m4399.operate;

/**
 * Task callback.
 */
public interface TaskCallback {

    /**
     * Reports progress of a running task.
     */
    void onProgress(float progress);

    void onResult(boolean success, String message);

    void onFinish();
}
