/*
 * Returns a cached value and reloads it through the subclass's load() only when the inherited
 * check finds it missing or older than its lifetime.
 */
package cn.m4399.operate;

public abstract class CachedLoader<T> extends ExpiringValue {
    public CachedLoader(long lifetime) {
        super(lifetime);
    }

    public T get() {
        if (isExpired()) {
            Object loadedObj = load();
            // A null load keeps the old value and timestamp, so get() returns the stale value and
            // retries the load on the next call.
            if (loadedObj != null) {
                this.value = loadedObj;
                this.timestamp = System.currentTimeMillis();
            }
        }

        return (T) value;
    }

    protected abstract T load();
}
