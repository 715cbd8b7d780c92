package cn.m4399.operate.service.archive;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import cn.m4399.operate.provider.OperateCode;

/**
 * The callback for any failed operation.
 */
@Keep
public interface ApiCloudArchive$OnFailureListener extends OperateCode {
    /**
     * Called to report about the failure of any operation.
     *
     * @param code    {@link OperateCode}
     * @param message Detail message.
     */
    void onFailure(int code, @NonNull String message);
}
