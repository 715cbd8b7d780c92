package cn.m4399.operate;

/** A subscriber of one event id, with the thread it is called on; the higher priority is called first. */
final class Subscription implements Comparable<Subscription> {
    final int id;
    final int eventId;
    final int threadMode;
    final int priority;
    final EventBus.Subscriber subscriber;
    /** Cleared when unregistered, so a post still queued for it is dropped. */
    volatile boolean active = true;

    Subscription(int id, int eventId, int threadMode, int priority, EventBus.Subscriber subscriber) {
        this.id = id;
        this.eventId = eventId;
        this.threadMode = threadMode;
        this.priority = priority;
        this.subscriber = subscriber;
    }

    void deliver(XEvent event) {
        // The flag is volatile, so an unregister made on another thread is seen before delivery.
        if (active) {
            subscriber.onEvent(event);
        }
    }

    @Override
    public int compareTo(Subscription other) {
        // The arguments are reversed so that priority 5 sorts ahead of 1. Equal priorities compare
        // as 0.
        return Integer.compare(other.priority, priority);
    }
}
