package cn.m4399.operate;

import android.content.Context;

/** The SDK's application context and environment settings. */
public class AppContext {

    private static AppContext instance;
    private final Context context;
    /** Middle part of the FileProvider authority: {@code <package>.<providerTag>.FileProvider}. */
    public String providerTag = "operate";

    private AppContext(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        // Each call replaces the instance from any earlier call.
        instance = new AppContext(context.getApplicationContext());
    }

    public static AppContext getInstance() {
        return instance;
    }

    public static AppContext getConfig() {
        return instance;
    }

    public static Context getContext() {
        return instance == null ? null : instance.context;
    }

    public static Context get() {
        return getContext();
    }

    public static Context context() {
        return getContext();
    }

    /** Tokens added to the system's user agent for the SDK's requests. */
    public java.util.List<net.AgentToken> agentTokens;
}
