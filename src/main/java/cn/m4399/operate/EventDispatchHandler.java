/*
 * Delivers queued subscription events on one looper's thread in time-limited batches. enqueue adds
 * to a PendingPostQueue and posts a handler message only when no drain is already pending or
 * running. handleMessage polls items and passes each to EventBus.getDefault().enqueuePooled until
 * the queue is empty or the time slice is used up. After the slice it posts another message, so
 * the looper can serve other work between batches. The handling flag, read and set under the
 * handler's monitor, links the two sides.
 */
package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

class EventDispatchHandler extends Handler implements MarkerInterface {
    private final PendingPostQueue queue;
    /**
     * Milliseconds one handleMessage call may spend draining before yielding; with 10, work past
     * 10 ms of uptime waits for the next message.
     */
    private final int timeSliceMs;
    private boolean handling;

    public EventDispatchHandler(Looper looper, int timeSliceMs) {
        super(looper);
        this.timeSliceMs = timeSliceMs;
        this.queue = new PendingPostQueue();
    }

    @Override
    public void enqueue(Subscription subscription, XEvent event) {
        synchronized (this) {
            queue.enqueue(subscription, event);
            // Only the first enqueue after an idle period posts a message; later ones ride on the
            // drain already scheduled.
            if (!handling) {
                handling = true;
                if (!sendMessage(obtainMessage())) {
                    Logger2.logWithTag("X-BUS", "Could not send handler message");
                }
            }
        }
    }

    @Override
    public void handleMessage(Message msg) {
        boolean rescheduled = false;
        try {
            final long started = SystemClock.uptimeMillis();
            while (true) {
                PoolItem pendingPost = queue.poll();
                if (pendingPost == null) {
                    // The second poll under the lock covers this case: enqueue adds an item after
                    // the unlocked poll saw nothing, but still sees handling as true and posts
                    // nothing. Without the recheck that item would wait for the next enqueue.
                    synchronized (this) {
                        // Check again, this time in synchronized
                        pendingPost = queue.poll();
                        if (pendingPost == null) {
                            handling = false;
                            return;
                        }
                    }
                }
                EventBus.getDefault().enqueuePooled(pendingPost);
                long timeInMethod = SystemClock.uptimeMillis() - started;
                if (timeInMethod >= timeSliceMs) {
                    if (!sendMessage(obtainMessage())) {
                        Logger2.logWithTag("X-BUS", "Could not send handler message");
                    }
                    rescheduled = true;
                    return;
                }
            }
        } finally {
            // The flag stays true only when another message was posted. An empty queue or a thrown
            // exception leaves it false, so the next enqueue posts again.
            handling = rescheduled;
        }
    }
}
