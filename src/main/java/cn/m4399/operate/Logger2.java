package cn.m4399.operate;

import android.util.Log;

import cn.m4399.operate.provider.ProviderRegistry;

/**
 * The SDK's log, under its module name. Info, warnings and errors always go out; log and debug
 * lines only when the game's config enables debugging.
 */
public abstract class Logger2 {

    private static boolean enabled;

    static void setEnabled(boolean enabled) {
        Logger2.enabled = enabled;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    private static String format(String format, Object... args) {
        // Without args the text goes out as it is, so a % in it is not read as a format. A null
        // format becomes "null".
        return args == null || args.length == 0 ? String.valueOf(format) : String.format(format, args);
    }

    public static void log(String format, Object... args) {
        if (enabled) {
            // The line is formatted only when enabled, so formatting costs nothing while debugging
            // is off.
            Log.d(ProviderRegistry.moduleName, format(format, args));
        }
    }

    public static void logFormat(String format, Object... args) {
        log(format, args);
    }

    public static void debug(String format, Object... args) {
        log(format, args);
    }

    public static void debugf(String format, Object... args) {
        log(format, args);
    }

    public static void logWithTag(String tag, String msg) {
        if (enabled) {
            Log.d(tag, msg);
        }
    }

    public static void info(String format, Object... args) {
        Log.i(ProviderRegistry.moduleName, format(format, args));
    }

    public static void warn(String format, Object... args) {
        Log.w(ProviderRegistry.moduleName, format(format, args));
    }

    public static void error(String format, Object... args) {
        Log.e(ProviderRegistry.moduleName, format(format, args));
    }

    public static void error(Throwable e) {
        // getMessage may be null. valueOf turns that into "null", and the stack trace still goes
        // out.
        Log.e(ProviderRegistry.moduleName, String.valueOf(e.getMessage()), e);
    }

    /** Names a log file (such as ffmpeg's) in the SDK's log. */
    public static void attachLog(String name) {
        log("attached log: %s", name);
    }
}
