package cn.m4399.operate;

import android.app.Activity;
import android.os.StatFs;

import cn.m4399.operate.result.ApiResult;

/**
 * Whether a folder's storage has room for a recording, or for a clip of a known size.
 */
public class StorageChecker {
    /** The room a recording needs when no size is given. */
    private static final long RECORDING_BYTES = 100L * 1024 * 1024;
    /**
     * The default is 100 * 1024 * 1024 = 104,857,600 bytes.
     */
    private final long bytesNeeded;

    public StorageChecker() {
        this(RECORDING_BYTES);
    }

    public StorageChecker(long bytesNeeded) {
        this.bytesNeeded = bytesNeeded;
    }

    public boolean hasEnoughSpace(String dir) {
        try {
            // The comparison is >=, so exactly the needed bytes counts as enough.
            return new StatFs(dir).getAvailableBytes() >= bytesNeeded;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** SUCCESS when there is room; otherwise the player is told so and FAILURE is handed on. */
    public void check(Activity activity, String dir, Callback callback) {
        if (hasEnoughSpace(dir)) {
            callback.onResult(ApiResult.SUCCESS);
        } else {
            ToastUtils.show(ResUtils2.stringId("m4399_record_insufficient_storage_space_tip"));
            callback.onResult(ApiResult.FAILURE);
        }
    }
}
