/*
 * Supplies a ListBase subclass whose item list is built once per instance and starts with a single
 * decoded constant.
 */
package com.ishumei.mirror.identity.manager;

import com.ishumei.mirror.util.ErrorLogger;

import java.util.ArrayList;
import java.util.List;

public final class ListStore extends ListBase {
    private static final String KEY = ErrorLogger.decode("8c978a929a96d18b878b");

    private final List<String> items = new ArrayList<>();

    @Override
    protected final List<String> getItems() {
        // Returns the live list rather than a copy, so changes made through it persist for this
        // instance.
        return this.items;
    }

    public ListStore() {
        this.items.add(KEY);
    }
}
