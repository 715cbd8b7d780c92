/*
 * Queues posts and drains them in one executor task at a time, so background subscribers are
 * called one after another in order.
 */
package cn.m4399.operate;

/** Calls background subscribers one after another, on one of the SDK's threads at a time. */
final class BackgroundPoster implements MarkerInterface, Runnable {
    private final PendingPostQueue queue = new PendingPostQueue();
    /**
     * Read and written only under the lock; it stays true while a drain task is scheduled or
     * running.
     */
    private boolean running;

    @Override
    public void enqueue(Subscription subscription, XEvent event) {
        synchronized (this) {
            queue.enqueue(subscription, event);
            if (running) {
                return;
            }
            // Set before the lock is released, so a concurrent enqueue only adds to the queue and
            // starts no second drain task.
            running = true;
        }
        EventBus.getDefault().backgroundExecutor.execute(this);
    }

    @Override
    public void run() {
        while (true) {
            PoolItem post;
            synchronized (this) {
                post = queue.poll();
                if (post == null) {
                    // Cleared under the same lock as the empty poll, so a post enqueued after this
                    // sees false and starts a new task.
                    running = false;
                    return;
                }
            }
            EventBus.getDefault().enqueuePooled(post);
        }
    }
}
