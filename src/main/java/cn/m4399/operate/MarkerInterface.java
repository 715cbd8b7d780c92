package cn.m4399.operate;

/**
 * Implementations choose the thread each subscription receives events on.
 */
interface MarkerInterface {
    /** Hands the event to the subscription on this poster's thread. */
    void enqueue(Subscription subscription, XEvent event);
}
