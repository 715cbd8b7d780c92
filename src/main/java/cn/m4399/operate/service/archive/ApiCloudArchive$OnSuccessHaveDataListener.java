package cn.m4399.operate.service.archive;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

/**
 * The callback for any successful operation, which will be called with the data as an argument.
 */
@Keep
public interface ApiCloudArchive$OnSuccessHaveDataListener<T> {
    /**
     * Called to report about the success of any operation. The result should be
     * a non-null instance, the specific type of which depends on the operation
     * being performed.
     *
     * @param data the data to be reported
     */
    void onSuccess(@NonNull T data);
}
