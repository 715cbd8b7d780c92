/*
 * Implements LockedStore's read and write against a private SharedPreferences file whose file and
 * key names come from subclasses. Both operations open the file through StreamBuffer.appContext,
 * so nothing is read or written while that static is null.
 */
package com.ishumei.mirror.identity.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ishumei.mirror.store.StreamBuffer;

abstract class PrefsStore extends LockedStore {

    protected abstract String prefsName();

    protected abstract String keyName();

    @Override
    public String doRead() {
        try {
            String prefsName = prefsName();
            String keyName = keyName();
            // A missing name or context yields null, while an exception yields an empty string.
            // getId passes either result through unchanged.
            if (TextUtils.isEmpty(prefsName) || TextUtils.isEmpty(keyName)) return null;
            SharedPreferences p = openPrefs(prefsName);
            if (p == null) return null;
            // A key that was never written reads as an empty string.
            return p.getString(keyName, "");
        } catch (Exception ignored) {
        }
        return "";
    }

    @Override
    public void doWrite(String value) {
        try {
            String prefsName = prefsName();
            String keyName = keyName();
            if (TextUtils.isEmpty(prefsName) || TextUtils.isEmpty(keyName)) return;
            SharedPreferences p = openPrefs(prefsName);
            if (p == null) return;
            SharedPreferences.Editor ed = p.edit();
            ed.putString(keyName, value);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so doWrite returns before the value is persisted.
            ed.apply();
        } catch (Exception ignored) {
        }
    }

    private static SharedPreferences openPrefs(String name) {
        Context appContext = StreamBuffer.appContext;
        if (appContext == null) return null;
        return appContext.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
