package cn.m4399.operate.provider;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import cn.m4399.operate.AppUtils2;

import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Monitoring app life cycle, providing:
 *
 * <ul>
 *   <li>Periodic tick event notification, and accumulate the activation time.</li>
 *   <li>Notification when the app switches between foreground and background.</li>
 * </ul>
 */
public class AppActiveTimer {
    /**
     * Copy-on-write lists let listeners be added or removed from the timer's callbacks while
     * dispatch is iterating.
     */
    private final CopyOnWriteArrayList tickListeners = new CopyOnWriteArrayList();
    private final CopyOnWriteArrayList stateListeners = new CopyOnWriteArrayList();
    private final long startTime = SystemClock.elapsedRealtime();
    private final long periodSeconds;
    /**
     * Ticks are processed on the main looper, so the state fields change on one thread only.
     */
    private final Handler handler =
            new Handler(android.os.Looper.getMainLooper(), new ActiveCallback());
    private ScheduledFuture tickFuture;

    private long activeTime;
    private boolean started;
    private boolean active;

    /**
     * Init the timer to calculate the time activating app.
     *
     * @param period period time duration in seconds that will be a tick duration.
     */
    public AppActiveTimer(long period) {
        this.periodSeconds = period;
    }

    private void dispatchState(AppLifecycleState appState) {
        Iterator iterator = stateListeners.iterator();
        while (iterator.hasNext()) {
            StateListener listener = (StateListener) iterator.next();
            listener.onStateChanged(appState);
        }
    }

    private void dispatchTick(boolean active) {
        // Wall seconds since the timer was created, rounded down, e.g. 125400 ms gives 125.
        long activateTime = (SystemClock.elapsedRealtime() - this.startTime) / 1000L;
        Iterator iterator = this.tickListeners.iterator();

        while (iterator.hasNext()) {
            TickListener listener = (TickListener) iterator.next();
            listener.onTick(active, activeTime, activateTime, periodSeconds);
        }
    }

    public void stop() {
        Future future = tickFuture;
        if (future != null) {
            // Cancel stops the ticks but started stays true, so start cannot restart this timer.
            future.cancel(true);
        }
    }

    public void start() {
        startWithDelay(0);
    }

    public void startWithDelay(long delay) {
        // Only the first call schedules; later calls do nothing.
        if (!started) {
            // This is the begin
            dispatchState(AppLifecycleState.APP_DID_FINISH_LAUNCHING);
            // The app is taken to be in the foreground at launch.
            active = true;

            // Each start makes its own single-thread scheduler; ticks run every periodSeconds
            // after the delay.
            tickFuture = Executors.newScheduledThreadPool(1)
                    .scheduleAtFixedRate(
                            new TickTask(),
                            delay,
                            periodSeconds,
                            TimeUnit.SECONDS);

            started = true;
        }
    }

    public void addTickListener(TickListener listener) {
        tickListeners.add(listener);
    }

    public void removeTickListener(TickListener listener) {
        tickListeners.remove(listener);
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Called back when application life-cycle switching
     */
    public interface StateListener {
        /**
         * When the application life-cycle switching, tracking events.
         *
         * @param appState The switching state: <br/>
         *                 - APP_DID_FINISH_LAUNCHING\APP_WILL_RESIGN_ACTIVE\APP_DID_BECOME_ACTIVE
         */
        void onStateChanged(AppLifecycleState appState);
    }

    /**
     * Called back when periodic tick
     */
    public interface TickListener {
        /**
         * Notify that this tick is coming, and whether the app is in the foreground.
         *
         * @param isActive       Whether the app is in the foreground.
         * @param activeTime     The total of activating time in seconds.
         * @param timestamp      The seconds elapsed since the timer was created.
         * @param periodDuration The period time. which is represent this tick duration.
         */
        void onTick(boolean isActive, long activeTime, long timestamp, long periodDuration);
    }

    /**
     * Tick listener bound to a threshold.
     */
    public abstract static class ThresholdTask implements TickListener {
        /**
         * Seconds a subclass compares against in its tick handling.
         */
        protected final long threshold;

        public ThresholdTask(long threshold) {
            this.threshold = threshold;
        }

        @Override
        public String toString() {
            return String.format(Locale.CHINA, "AbsoluteConditionTask %d: [threshold: %d]", hashCode(), threshold);
        }
    }

    private class TickTask implements Runnable {
        @Override
        public void run() {
            // The foreground check runs on the scheduler thread; only its result is posted to the
            // handler.
            handler.obtainMessage(0xff, AppUtils2.isAppForeground()).sendToTarget();
        }
    }

    /**
     * Callback for {@link AppActiveTimer}
     */
    private class ActiveCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            boolean isInForeground = (boolean) msg.obj;

            // Record the active duration, ignore the off duration.
            if (isInForeground != active) {
                // A state switch is credited with half a period.
                activeTime += periodSeconds / 2;
                dispatchState(
                        isInForeground ? AppLifecycleState.APP_DID_BECOME_ACTIVE : AppLifecycleState.APP_WILL_RESIGN_ACTIVE);
                active = isInForeground;
            } else if (isInForeground) {
                activeTime += periodSeconds;
            }

            dispatchTick(isInForeground);

            return false;
        }
    }

    /**
     * The state of application
     */
    public enum AppLifecycleState {
        /**
         * App is created.
         */
        APP_DID_FINISH_LAUNCHING,
        /**
         * App is hidden.
         */
        APP_WILL_RESIGN_ACTIVE,
        /**
         * App is active.
         */
        APP_DID_BECOME_ACTIVE
    }
}
