/*
 * Wraps an IdSource's save and get in a fair read-write lock so subclasses only implement doRead
 * and doWrite. saveId ignores empty values and blocks until it holds the write lock. getId waits
 * at most 50 ms for a read lock and returns an empty string on timeout, interruption or any
 * exception.
 */
package com.ishumei.mirror.identity.manager;

import android.text.TextUtils;

import com.ishumei.mirror.device.core.source.IdSource;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

abstract class LockedStore implements IdSource {
    /**
     * Fair ordering hands the lock out roughly in arrival order, so a waiting writer is not
     * starved by a stream of readers.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock(true);

    @Override
    public void saveId(String value) {
        if (TextUtils.isEmpty(value)) return;
        try {
            this.lock.writeLock().lock();
            doWrite(value);
        } catch (Exception ignored) {
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    @Override
    public final String getId() {
        try {
            if (this.lock.readLock().tryLock(50, TimeUnit.MILLISECONDS)) {
                try {
                    return doRead();
                } finally {
                    this.lock.readLock().unlock();
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    protected abstract String doRead();

    protected abstract void doWrite(String value);
}
