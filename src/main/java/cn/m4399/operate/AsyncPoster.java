package cn.m4399.operate;

/** Calls each async subscriber on a thread of its own from the SDK's threads. */
final class AsyncPoster implements MarkerInterface {
    private final PendingPostQueue queue = new PendingPostQueue();

    @Override
    public void enqueue(Subscription subscription, XEvent event) {
        queue.enqueue(subscription, event);
        // Each event gets its own task, which takes one post from the queue. With tasks running at
        // once, calls need not follow post order.
        EventBus.getDefault().backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().enqueuePooled(queue.poll());
            }
        });
    }
}
