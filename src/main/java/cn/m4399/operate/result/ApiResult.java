/*
 * Carries the outcome of an SDK operation, the value each Callback.onResult receives. The code and
 * the success flag are stored separately, so callers such as the face check test both. Every field
 * is final, so the shared constants cannot change. The copy constructors make a new instance when
 * a constant needs data attached.
 */
package cn.m4399.operate.result;

import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.provider.OperateCode;

/**
 * The outcome of an SDK operation: a code, whether it succeeded, a message and optional data.
 * The constants are shared outcomes; {@link #ApiResult(ApiResult, Object)} gives one of them
 * with data.
 */
public class ApiResult {
    public static final ApiResult SUCCESS = new ApiResult(OperateCode.SUCCESS, true, "success");
    /**
     * OK and CODE_OK are the same instance as SUCCESS, not copies, so a reference comparison
     * treats the three alike.
     */
    public static final ApiResult OK = SUCCESS;
    public static final ApiResult CODE_OK = SUCCESS;
    public static final ApiResult PASS = new ApiResult(OperateCode.SUCCESS, true, "pass");
    public static final ApiResult FAILURE = new ApiResult(OperateCode.FAILED, false, "failure");
    public static final ApiResult FAILURE_CODE = FAILURE;
    public static final ApiResult CANCELLED = new ApiResult(OperateCode.CANCELLED, false, "cancelled");
    /**
     * BLOCKED and UNAVAILABLE share the ABORTED code and differ only in their message.
     */
    public static final ApiResult BLOCKED = new ApiResult(OperateCode.ABORTED, false, "blocked");
    public static final ApiResult UNAVAILABLE = new ApiResult(OperateCode.ABORTED, false, "unavailable");
    public static final ApiResult NO_CUTOUT = new ApiResult(OperateCode.FAILED, false, "no cutout");

    private final int code;
    private final boolean success;
    private final String message;
    private final Object data;

    public ApiResult(int code, boolean success, String message, Object data) {
        this.code = code;
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public ApiResult(int code, boolean success, String message) {
        this(code, success, message, null);
    }

    /**
     * The message is looked up through ResUtils2 once, when the object is built.
     */
    public ApiResult(int code, boolean success, int messageRes) {
        this(code, success, ResUtils2.getString(messageRes));
    }

    /**
     * Takes code, success and message from result and attaches the new data. For example, new
     * ApiResult(SUCCESS, user) gives a successful result with message "success" and data user.
     */
    public ApiResult(ApiResult result, Object data) {
        this(result.code, result.success, result.message, data);
    }

    /**
     * A plain copy that keeps the original's data.
     */
    public ApiResult(ApiResult result) {
        this(result, result.data);
    }

    public boolean isSuccess() {
        return success;
    }

    public int getCode() {
        return code;
    }

    /**
     * code(), message(), data() and payload() are aliases of the getters and return the same
     * fields.
     */
    public int code() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String message() {
        return message;
    }

    public Object getData() {
        return data;
    }

    public Object data() {
        return data;
    }

    public Object payload() {
        return data;
    }

    @Override
    public String toString() {
        return "ApiResult{code=" + code + ", success=" + success + ", message='" + message + "', data=" + data + '}';
    }
}
