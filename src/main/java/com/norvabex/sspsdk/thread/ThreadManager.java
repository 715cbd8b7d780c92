package com.norvabex.sspsdk.thread;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's threads. Listener callbacks and UI work run on the main thread; requests, pings and
 * downloads on a shared pool; the player's callbacks in order on one thread, its MediaPlayer
 * calls and timeouts on their own loopers.
 */
public final class ThreadManager {
    private static final ThreadManager INSTANCE = new ThreadManager();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Commands are always posted, never run inline, even when the caller is already on the main
     * thread.
     */
    private static final Executor MAIN_EXECUTOR = new Executor() {
        @Override
        public void execute(Runnable command) {
            MAIN.post(command);
        }
    };
    private static final ExecutorService POOL = Executors.newCachedThreadPool();
    /**
     * A single thread, so player callbacks run one after another in the order they were submitted.
     */
    private static final ExecutorService CALLBACKS = Executors.newSingleThreadExecutor();
    private static Looper playerLooper;
    private static Looper timerLooper;

    private ThreadManager() {
    }

    public static ThreadManager getInstance() {
        return INSTANCE;
    }

    /** Posts to the main thread. */
    public void post(Runnable runnable) {
        MAIN.post(runnable);
    }

    /** Listener callbacks: the main thread. */
    public static Executor getExecutor() {
        return MAIN_EXECUTOR;
    }

    public static Executor getMainPool() {
        return MAIN_EXECUTOR;
    }

    /**
     * All four of these names hand out the same cached pool, so work sent through any of them
     * shares its threads.
     */
    public static ExecutorService getBackgroundExecutor() {
        return POOL;
    }

    public static ExecutorService getEventExecutor() {
        return POOL;
    }

    public static ExecutorService getPool() {
        return POOL;
    }

    public static ExecutorService getTaskExecutor() {
        return POOL;
    }

    /** The player's callbacks, one at a time in order. */
    public static ExecutorService getCallbackExecutor() {
        return CALLBACKS;
    }

    /**
     * Started on first use and kept for the life of the process. The lock gives every caller the
     * same looper.
     */
    public static synchronized Looper getPlayerLooper() {
        if (playerLooper == null) {
            playerLooper = startLooper("ssp_player");
        }
        return playerLooper;
    }

    public static synchronized Looper getTimerLooper() {
        if (timerLooper == null) {
            timerLooper = startLooper("ssp_timer");
        }
        return timerLooper;
    }

    private static Looper startLooper(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        // getLooper waits until the started thread has its looper ready.
        return thread.getLooper();
    }
}
