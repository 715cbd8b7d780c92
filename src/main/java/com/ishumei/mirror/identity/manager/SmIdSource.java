package com.ishumei.mirror.identity.manager;

/**
 * The id the fingerprint service issued (type 1), kept in the preferences named after the context
 * the SDK was given.
 */
final class SmIdSource extends PrefsStore {
    private final String context;

    SmIdSource(String context) {
        this.context = context;
    }

    @Override
    protected String prefsName() {
        // Given the same context, this shares a preferences file with ParamIdSource; only the key
        // "smid" keeps them apart.
        return context;
    }

    @Override
    protected String keyName() {
        return "smid";
    }
}
