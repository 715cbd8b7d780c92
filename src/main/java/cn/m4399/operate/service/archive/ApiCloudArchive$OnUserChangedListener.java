package cn.m4399.operate.service.archive;

import androidx.annotation.Keep;

/**
 * The callback for user changes.
 */
@Keep
public interface ApiCloudArchive$OnUserChangedListener {

    /**
     * Called when the login account changed.
     */
    void onUserChanged();
}
