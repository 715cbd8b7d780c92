package com.ishumei.mirror.identity.manager;

/**
 * The id kept under the SDK's option in the preferences named after the context it was given.
 */
final class ParamIdSource extends PrefsStore {
    private final String option;
    private final String context;

    ParamIdSource(String option, String context) {
        this.option = option;
        this.context = context;
    }

    @Override
    protected String prefsName() {
        // The context names the preferences and the option is the key, the reverse of
        // ConfigIdSource.
        return context;
    }

    @Override
    protected String keyName() {
        return option;
    }
}
