package com.ishumei.mirror.identity.manager;

import android.content.Context;
import android.provider.Settings;

import com.ishumei.mirror.device.core.source.IdSource;
import com.ishumei.mirror.store.StreamBuffer;

/**
 * The system's own id of the device (Android id). Apps can't set it, so saving does nothing.
 */
final class SystemIdSource implements IdSource {
    @Override
    public String getId() {
        Context appContext = StreamBuffer.appContext;
        // Without an app context this gives "", not null.
        if (appContext == null) return "";
        // The system may still give null here, which IdSource allows.
        return Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Override
    public void saveId(String id) {
    }
}
