package com.ishumei.mirror.identity.manager;

/**
 * The id kept for the SDK's option, in the preferences named after it.
 */
final class ConfigIdSource extends PrefsStore {
    private final String option;

    ConfigIdSource(String option) {
        this.option = option;
    }

    @Override
    protected String prefsName() {
        // The option names the preferences file, and the key is always "deviceId".
        return option;
    }

    @Override
    protected String keyName() {
        return "deviceId";
    }
}
