package cn.m4399.operate.service.archive;

import androidx.annotation.Keep;

/**
 * The callback for any successful operation, from which no data will be delivered.
 */
@Keep
public interface ApiCloudArchive$OnSuccessNoDataListener {
    /**
     * Called to report about the success of any operation. No data will be delivered.
     */
    void onSuccess();
}
