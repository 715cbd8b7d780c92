package com.ishumei.mirror.identity.manager;

import android.content.Context;
import android.text.TextUtils;

import com.ishumei.mirror.store.StreamBuffer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

/**
 * Keeps the id in files of the app's files folder, one named by each entry of the list: the first
 * file holding an id gives it, and a saved id goes to each of them.
 */
abstract class ListBase extends LockedStore {

    protected abstract List<String> getItems();

    @Override
    protected String doRead() {
        Context appContext = StreamBuffer.appContext;
        // Without an app context there is no files folder, so reads give "" and writes are
        // dropped.
        if (appContext == null) return "";
        for (String name : getItems()) {
            File file = new File(appContext.getFilesDir(), name);
            // Missing files are skipped. The order of getItems decides which file's id wins.
            if (!file.isFile()) continue;
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                String id = reader.readLine();
                // Only the first line counts. An empty first line or a read error falls through to
                // the next file.
                if (!TextUtils.isEmpty(id)) return id;
            } catch (IOException ignored) {
            }
        }
        return "";
    }

    @Override
    protected void doWrite(String value) {
        Context appContext = StreamBuffer.appContext;
        if (appContext == null) return;
        for (String name : getItems()) {
            // FileWriter replaces each file's content, and a failure on one file does not stop the
            // rest.
            try (FileWriter writer = new FileWriter(new File(appContext.getFilesDir(), name))) {
                writer.write(value);
            } catch (IOException ignored) {
            }
        }
    }
}
