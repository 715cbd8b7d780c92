package com.ishumei.mirror.identity.manager;

/**
 * The device id the SDK was given last, kept in its own preferences.
 */
final class PrefIdSource extends PrefsStore {
    @Override
    protected String prefsName() {
        // The file and key are fixed, so every instance reads and writes the same entry.
        return "smsdk";
    }

    @Override
    protected String keyName() {
        return "deviceId";
    }
}
