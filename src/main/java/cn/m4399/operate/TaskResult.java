package cn.m4399.operate;

/** The end of a {@link BaseTask}: its exit code (0 is success), how long it ran, and its message. */
public class TaskResult {
    public final int code;
    public final long durationMs;
    public final String message;

    public TaskResult(int code, long durationMs, String message) {
        this.code = code;
        this.durationMs = durationMs;
        this.message = message;
    }

    public boolean isSuccess() {
        // Only exit code 0 is success. Any other value, negative included, is failure.
        return code == 0;
    }
}
