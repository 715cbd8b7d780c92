package cn.m4399.operate;

/** The posts waiting for a poster's thread, first in first out. */
final class PendingPostQueue {
    private PoolItem head;
    private PoolItem tail;

    synchronized void enqueue(Subscription subscription, XEvent event) {
        // A pooled item is reused when one is free; otherwise a new Post is made.
        Post post = (Post) PoolItem.reuse();
        if (post == null) {
            post = new Post();
        }
        post.subscription = subscription;
        post.request = event;
        if (tail != null) {
            tail.next = post;
        } else {
            // In an empty queue the new post is both head and tail.
            head = post;
        }
        tail = post;
    }

    synchronized PoolItem poll() {
        PoolItem post = head;
        if (head != null) {
            head = head.next;
            if (head == null) {
                // Taking the last post empties the queue. tail is cleared too, or the next enqueue
                // would link the new post behind the taken one.
                tail = null;
            }
        }
        return post;
    }

    /** An event on its way to one subscription. */
    static final class Post extends PoolItem {
        Subscription subscription;
    }
}
