package com.cocos.lib;

/**
 * Stand-in for the Cocos engine's script bridge (the engine is not rebuilt here). Native code
 * registers its callback with {@link #setCallback}; what native sends with {@link #sendToScript}
 * goes to the script side, played here by {@link #script}; {@link #sendToNative} is the script's
 * call into native.
 */
public class JsbBridge {
    public interface ICallback {
        void onScript(String arg0, String arg1);
    }

    private static ICallback callback;

    /** The game script's side of the bridge (its {@code jsb.bridge.onNative}). */
    public static ICallback script;

    public static void setCallback(ICallback cb) {
        callback = cb;
    }

    public static void sendToScript(String arg0, String arg1) {
        if (script != null) {
            script.onScript(arg0, arg1);
        }
    }

    public static void sendToNative(String arg0, String arg1) {
        if (callback != null) {
            callback.onScript(arg0, arg1);
        }
    }
}
