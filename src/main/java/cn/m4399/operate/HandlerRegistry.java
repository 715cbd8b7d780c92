package cn.m4399.operate;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of callbacks by tag.
 */
public abstract class HandlerRegistry {
    /**
     * Raw maps keyed by tag; ConcurrentHashMap rejects null keys and values, so a null tag or
     * handler throws here.
     */
    private static ConcurrentHashMap handlers = new ConcurrentHashMap(16);
    private static ConcurrentHashMap resultHolders = new ConcurrentHashMap();

    public static void register(String tag, JsonCallback handler) {
        // Replaces any handler already registered under the same tag.
        handlers.put(tag, handler);
    }

    public static boolean isNotRegistered(String tag) {
        return !handlers.containsKey(tag);
    }

    public static void unregister(String tag) {
        handlers.remove(tag);
    }

    public static JsonCallback findHandler(String tag) {
        return (JsonCallback) handlers.get(tag);
    }

    public static ResultHolder getResultHolder(String tag) {
        // A null tag returns a new holder each call; a tag gets its own, made on first use.
        if (tag != null) {
            resultHolders.putIfAbsent(tag, new ResultHolder(0));
        }
        return tag != null ? (ResultHolder) resultHolders.get(tag) : new ResultHolder(0);
    }
}
