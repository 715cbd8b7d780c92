package com.ishumei.mirror.smantifraud;

/**
 * Stand-in for the device-fingerprint SDK's entry point (on no registry): the option the host set
 * it up with and the callback the host registered for the server's id.
 */
public final class SmAntiFraud {
    /** The option the SDK was created with; null until then. */
    public static String option;
    private static ServerIdCallback serverIdCallback;

    private SmAntiFraud() {
    }

    public interface ServerIdCallback {
        void onSuccess(String serverId);
    }

    public static void setServerIdCallback(ServerIdCallback callback) {
        serverIdCallback = callback;
    }

    public static ServerIdCallback getServerIdCallback() {
        return serverIdCallback;
    }
}
