package cn.m4399.operate;

import java.util.ArrayList;
import java.util.List;

abstract class PoolItem {
    private static final List sPool = new ArrayList();
    PoolItem next;
    XEvent request;

    PoolItem() {
    }

    static void recycle(PoolItem item) {
        item.request = null;
        item.next = null;
        synchronized (sPool) {
            if (sPool.size() < 10000) {
                sPool.add(item);
            }
        }
    }
}
