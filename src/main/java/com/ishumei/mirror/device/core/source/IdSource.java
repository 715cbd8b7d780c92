package com.ishumei.mirror.device.core.source;

/**
 * A place a device id is kept: getId gives the id held ("" or null when none), saveId keeps one.
 */
public interface IdSource {
    /**
     * Callers must treat both null and "" as no id.
     */
    String getId();

    void saveId(String id);
}
