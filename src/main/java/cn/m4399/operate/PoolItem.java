/*
 * Keeps a shared, synchronized free list of PoolItem instances, so items can be reused rather than
 * rebuilt, with the last one returned handed out first.
 */
package cn.m4399.operate;

import java.util.ArrayList;
import java.util.List;

abstract class PoolItem {
    private static final List sPool = new ArrayList();
    PoolItem next;
    XEvent request;

    PoolItem() {
    }

    /** An item given back earlier, or null. */
    static PoolItem reuse() {
        synchronized (sPool) {
            return sPool.isEmpty() ? null : (PoolItem) sPool.remove(sPool.size() - 1);
        }
    }

    static void recycle(PoolItem item) {
        item.request = null;
        item.next = null;
        synchronized (sPool) {
            // Items past 10000 are dropped to cap the pool; fields are cleared first so a pooled
            // item holds no event or link.
            if (sPool.size() < 10000) {
                sPool.add(item);
            }
        }
    }
}
