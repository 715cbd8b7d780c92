package cn.m4399.operate;

import android.content.Context;

/** The SDK's application context and environment settings. */
public class AppContext {

    /**
     * Null until init. animationConfig() and apply() dereference it and throw before init, while
     * getContext returns null.
     */
    private static AppContext instance;
    private final Context context;
    /** Middle part of the FileProvider authority: {@code <package>.<providerTag>.FileProvider}. */
    public String providerTag = "operate";

    private AppContext(Context context) {
        this.context = context;
    }

    /**
     * Keeps the application context, so this static does not hold on to the activity passed in.
     */
    public static void init(Context context) {
        // Each call replaces the instance from any earlier call.
        instance = new AppContext(context.getApplicationContext());
    }

    /**
     * getInstance, getConfig and getSettings all return the same instance, which is null before
     * init.
     */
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

    /**
     * Built lazily by animationConfig(), since the constructor reads resources and the game's
     * config.
     */
    private AnimationConfig animationConfig;
    /** Lets web pages go on past certificate errors without asking the player. */
    public boolean ignoreSslErrors;

    /** The look of the SDK's pages and dialogs; its defaults until a game applies another. */
    public static AnimationConfig animationConfig() {
        // A default built before the game's config is set keeps fitWindow false until apply
        // replaces it.
        if (instance.animationConfig == null) {
            instance.animationConfig = new AnimationConfig(instance.context);
        }
        return instance.animationConfig;
    }

    public static int defaultTheme() {
        return animationConfig().theme;
    }

    /** Theme, page transitions (anim ids), dialog window animation (style id), notch fitting. */
    public static class AnimationConfig {
        /**
         * The default theme, replaced with setTheme.
         */
        public int theme = android.R.style.Theme_Black_NoTitleBar_Fullscreen;
        public int enterAnim, exitAnim, popEnterAnim, popExitAnim, windowAnim;
        public boolean fitWindow;

        public AnimationConfig(Context context) {
            enterAnim = ResUtils.getResId(context, "m4399_ope_support_slide_in_right", "anim");
            exitAnim = ResUtils.getResId(context, "m4399_ope_support_slide_out_left", "anim");
            popEnterAnim = ResUtils.getResId(context, "m4399_ope_support_slide_in_left", "anim");
            popExitAnim = ResUtils.getResId(context, "m4399_ope_support_slide_out_right", "anim");
            windowAnim = ResUtils.getResId(context, "m4399.Anim.Slide", "style");
            OperateConfig2 config = DeviceInfo.getInstance().getConfig();
            // With no game config set yet, notch fitting is off.
            fitWindow = config != null && config.isCompatNotch();
        }

        /** Who the SDK runs for and as what, as a page rebuilt without the game's config tells it. */
        public String gameKey, moduleName, sdkName, sdkVersion, buildType, flavor;
        public boolean enabled;

        /**
         * Each setter returns this, so a config can be built in one chain and handed to apply.
         */
        public AnimationConfig setGameKey(String gameKey) {
            this.gameKey = gameKey;
            return this;
        }

        public AnimationConfig setModuleName(String moduleName) {
            this.moduleName = moduleName;
            return this;
        }

        public AnimationConfig setSdkName(String sdkName) {
            this.sdkName = sdkName;
            return this;
        }

        public AnimationConfig setSdkVersion(String sdkVersion) {
            this.sdkVersion = sdkVersion;
            return this;
        }

        public AnimationConfig setBuildType(String buildType) {
            this.buildType = buildType;
            return this;
        }

        public AnimationConfig setFlavor(String flavor) {
            this.flavor = flavor;
            return this;
        }

        public AnimationConfig setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public AnimationConfig setTheme(int theme) {
            this.theme = theme;
            return this;
        }

        public AnimationConfig setEnterAnim(int anim) {
            enterAnim = anim;
            return this;
        }

        public AnimationConfig setExitAnim(int anim) {
            exitAnim = anim;
            return this;
        }

        public AnimationConfig setPopEnterAnim(int anim) {
            popEnterAnim = anim;
            return this;
        }

        public AnimationConfig setPopExitAnim(int anim) {
            popExitAnim = anim;
            return this;
        }

        public AnimationConfig setAnimStyle(int style) {
            windowAnim = style;
            return this;
        }

        public AnimationConfig setCompatNotch(boolean compatNotch) {
            fitWindow = compatNotch;
            return this;
        }
    }

    /** The SDK's pages and dialogs look as config says from now on. */
    public static void apply(AnimationConfig config) {
        // Replaces the whole config, the lazily built default included. null makes the next
        // animationConfig() build a fresh default.
        instance.animationConfig = config;
    }

    /** Tokens added to the system's user agent for the SDK's requests. */
    public java.util.List<net.AgentToken> agentTokens;

    /** The user agent the SDK sends, also added to its web pages' own. */
    public String getUserAgent() {
        return net.RequestHeaders.buildUserAgent();
    }

    /** The folder, in the app's external files, that the SDK downloads into. */
    public String downloadDirName = "m4399_download";

    public static AppContext getSettings() {
        return instance;
    }

    public String getDownloadDir() {
        // The folder is not created here. Without external storage, getExternalFilesDir gives null
        // and the path becomes just downloadDirName, relative.
        return new java.io.File(context.getExternalFilesDir(null), downloadDirName).getPath();
    }

    /**
     * A cached pool creates threads as needed and reuses idle ones, with no bound on how many run
     * at once.
     */
    private static final java.util.concurrent.Executor executor = java.util.concurrent.Executors.newCachedThreadPool();

    /** The SDK's threads for work off the main thread, such as the event bus's background posts. */
    public static java.util.concurrent.Executor getExecutor() {
        return executor;
    }

    public static android.view.View inflate(int layout) {
        // Inflated without a parent, so the root's layout params are not applied until it is added
        // to a view.
        return android.view.LayoutInflater.from(getContext()).inflate(layout, null);
    }

    /**
     * A pool separate from executor, so work on one never waits behind work on the other.
     */
    private static final java.util.concurrent.Executor EXECUTOR = java.util.concurrent.Executors.newCachedThreadPool();

    /** The SDK's worker threads, for work that waits on the network. */
    public static java.util.concurrent.Executor executor() {
        return EXECUTOR;
    }
}
