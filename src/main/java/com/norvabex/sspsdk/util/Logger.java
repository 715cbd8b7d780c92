package com.norvabex.sspsdk.util;

/** Error log under the names the request and player code use; writes through Logger2. */
public final class Logger {
    private Logger() {
    }

    /**
     * Both names always write at error level, whatever Logger2's level is.
     */
    public static void e(String tag, String msg, Throwable t) {
        Logger2.error(tag, msg, t);
    }

    public static void logError(String tag, String msg, Throwable t) {
        Logger2.error(tag, msg, t);
    }
}
