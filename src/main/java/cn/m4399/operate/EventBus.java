/*
 * Routes events to subscribers by event id and delivers them on the thread each subscription asks
 * for. Subscriptions live in an id map, and each event id maps to a copy-on-write list of
 * subscription ids. Unregistering removes only the id map entry; the stale id is pruned during the
 * next post of that event. Each thread has its own posting state with a queue, so posts made while
 * delivering are queued and handled after the current event's subscribers finish.
 */
package cn.m4399.operate;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

public class EventBus {

    /** Thread modes: the posting thread, the main thread, one background thread at a time, a thread each. */
    public static final int THREAD_POSTING = 0, THREAD_MAIN = 1, THREAD_BACKGROUND = 2, THREAD_ASYNC = 3;

    /** Hears the events it is registered for. */
    public interface Subscriber {
        void onEvent(XEvent event);
    }

    private final static EventBus defaultInstance = new EventBus();

    private final Map subscriptionsByType = new ConcurrentHashMap();
    private final Map subscriptionsById = new ConcurrentHashMap();
    private final Map idsByType = new ConcurrentHashMap();
    /**
     * Each thread gets its own state, so queues and cancel flags never mix across threads.
     */
    private final ThreadLocal currentPostingState = new ThreadLocal() {
        @Override
        protected Object initialValue() {
            return new PostingThreadState();
        }
    };
    private final MarkerInterface mainPoster = new EventDispatchHandler(
            Looper.getMainLooper(), 10);
    private final MarkerInterface backgroundPoster = new BackgroundPoster();
    private final MarkerInterface asyncPoster = new AsyncPoster();
    /**
     * Executor taken from AppContext; posters can reach it through this package-private field.
     */
    final Executor backgroundExecutor = AppContext.getExecutor();

    private final AtomicInteger lastId = new AtomicInteger();

    private EventBus() {
    }

    /**
     * Subscribes to the events of the tag (an event class and its what), called on the thread of
     * the mode; returns the id that {@link #unregister} takes.
     */
    public int register(XEventTag tag, int threadMode, int priority, Subscriber subscriber) {
        // Ids start at 1. The event id is segmentId plus offsetId, e.g. 100 + 3 gives 103, so tags
        // whose sums are equal share one subscriber list.
        Subscription subscription = new Subscription(lastId.incrementAndGet(),
                tag.segmentId + tag.offsetId, threadMode, priority, subscriber);
        subscriptionsById.put(subscription.id, subscription);
        // putIfAbsent followed by get makes concurrent registrations for the same event add to one
        // shared list.
        idsByType.putIfAbsent(subscription.eventId, new CopyOnWriteArrayList());
        ((List) idsByType.get(subscription.eventId)).add(subscription.id);
        return subscription.id;
    }

    /** Its id leaves the event's list at the next post of that event. */
    public void unregister(int subscriptionId) {
        Subscription subscription = (Subscription) subscriptionsById.remove(subscriptionId);
        if (subscription != null) {
            // Clearing active stops a Subscription already handed to a poster from being treated
            // as live; unknown ids are ignored.
            subscription.active = false;
        }
    }

    private void invokeSubscriber(Subscription subscription, final XEvent eventIf,
                                  final boolean isMainThread) {
        // MAIN runs inline only when posting on the main thread and is queued to it otherwise;
        // BACKGROUND moves off the main thread but runs inline on any other thread; ASYNC is
        // always queued; POSTING and unknown modes run inline.
        switch (subscription.threadMode) {
            case THREAD_MAIN:
                if (isMainThread) {
                    subscription.deliver(eventIf);
                } else {
                    mainPoster.enqueue(subscription, eventIf);
                }
                break;
            case THREAD_BACKGROUND:
                if (isMainThread) {
                    backgroundPoster.enqueue(subscription, eventIf);
                } else {
                    subscription.deliver(eventIf);
                }
                break;
            case THREAD_ASYNC:
                asyncPoster.enqueue(subscription, eventIf);
                break;
            default:
                subscription.deliver(eventIf);
        }
    }

    private void deliverOrLog(XEvent event, PostingThreadState state) {
        boolean subscribed = postToSubscribers(event, state);
        if (!subscribed) {
            // Sticky and non-sticky events log different warnings when no subscriber accepted
            // them.
            if (event.tag.sticky) {
                Logger2.warn("Sticky event now mismatch subscriber,  " + event);
            } else {
                Logger2.warn("No subscribers registered for " + event);
            }
        }
    }

    private boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    private boolean postToSubscribers(final XEvent event, PostingThreadState state) {
        List<Integer> subscriptionsId = (List<Integer>) idsByType.get(event.id);
        if (subscriptionsId != null) {
            // Live subscriptions are gathered into a separate list so they can be sorted without
            // touching the shared id list.
            List subscriptionsRequest = new ArrayList();

            for (Integer subscriptionId : subscriptionsId) {
                Object subscription = subscriptionsById.get(subscriptionId);
                if (subscription != null) {
                    subscriptionsRequest.add(subscription);
                    continue;
                }
                Logger2.info("Subscription not exist, but it's id(%s) in SubscriptionsByEid, so remove it",
                        subscriptionId);
                // The list is copied on write, so this loop goes on over the ids it started with.
                subscriptionsId.remove(subscriptionId);
            }

            if (!subscriptionsRequest.isEmpty()) {
                // Order comes from Subscription's natural ordering, so the first in that order can
                // cancel the rest.
                Collections.sort(subscriptionsRequest);
                boolean result = false;
                for (Object subscription : subscriptionsRequest) {
                    // The current event is exposed on the state while each subscriber runs, so
                    // inline code can read it or set canceled.
                    state.event = event;
                    boolean aborted = false;
                    try {
                        invokeSubscriber((Subscription) subscription, event, state.isMainThread);
                        // result becomes true once any invoke returns normally; a subscriber that
                        // throws is printed and the loop moves on to the next.
                        result = true;
                        aborted = state.canceled;
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        state.event = null;
                        state.canceled = false;
                    }
                    // Cancel works only for inline deliveries, because queued ones run after the
                    // flag has already been read and reset.
                    if (aborted) {
                        break;
                    }
                }
                return result;
            }
        }

        return false;
    }

    public static EventBus getDefault() {
        return defaultInstance;
    }

    void enqueuePooled(PoolItem request) {
        // Event and subscription are read before the pooled item is recycled, since the pool may
        // reuse it right away.
        XEvent ev = request.request;
        Subscription subscription = ((PendingPostQueue.Post) request).subscription;
        PoolItem.recycle(request);
        subscription.deliver(ev);
    }

    public void post(XEvent eventIf) {
        Logger2.info("[Post] %s", eventIf);
        PostingThreadState postingState = (PostingThreadState) currentPostingState.get();
        if (postingState != null) {
            List eventQueue = postingState.eventQueue;
            // If this thread is already draining, the event only joins the queue. For example, a
            // subscriber of A that posts B gets B delivered after all of A's subscribers finish.
            eventQueue.add(eventIf);
            if (!postingState.isPosting) {
                // The thread check is made once per drain, and every queued event uses it.
                postingState.isMainThread = isMainThread();
                postingState.isPosting = true;
                if (postingState.canceled) {
                    Logger2.error("Internal error. Abort state was not reset");
                    return;
                }
                try {
                    // Events are taken from the front, so they are delivered in the order they
                    // were posted on this thread.
                    while (!eventQueue.isEmpty()) {
                        this.deliverOrLog((XEvent) eventQueue.remove(0), postingState);
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                } finally {
                    // Reset in finally so a thrown exception does not leave the thread stuck in
                    // posting mode.
                    postingState.isPosting = false;
                    postingState.isMainThread = false;
                }
            }
        }
    }

    /**
     * Per-thread queue plus flags: whether the drain started on the main thread, the event being
     * delivered, whether a drain is running, and a cancel request for the rest of the current
     * event's subscribers.
     */
    static final class PostingThreadState {
        final List eventQueue = new ArrayList();
        boolean isMainThread;
        XEvent event;
        boolean isPosting;
        boolean canceled;
    }
}
