package cn.m4399.operate;

public abstract class CachedLoader extends ExpiringValue {
    public CachedLoader(long lifetime) {
        super(lifetime);
    }

    public Object get() {
        if (isExpired()) {
            Object loadedObj = load();
            // A null load keeps the old value and timestamp, so get can return a stale value
            // instead of null.
            if (loadedObj != null) {
                this.value = loadedObj;
                this.timestamp = System.currentTimeMillis();
            }
        }

        return value;
    }

    protected abstract Object load();
}
