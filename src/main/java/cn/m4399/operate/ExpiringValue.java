/*
 * Holds a value with the time it was set; it counts as expired when absent or when strictly more
 * than lifetime milliseconds have passed.
 */
package cn.m4399.operate;

abstract class ExpiringValue {
    final long lifetime;
    volatile Object value;
    long timestamp;

    public ExpiringValue(long lifetime) {
        this.lifetime = lifetime;
    }

    protected boolean isExpired() {
        return value == null || (System.currentTimeMillis() - timestamp) > lifetime;
    }
}
