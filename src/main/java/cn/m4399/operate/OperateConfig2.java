package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;

import cn.m4399.operate.provider.ProviderRegistry;

/**
 * SDK configuration, created through {@link OperateConfigBuilder}.
 */
public class OperateConfig2 {
    /**
     * Style of the floating logo.
     */
    public enum PopLogoStyle {
        POPLOGOSTYLE_ONE, POPLOGOSTYLE_TWO, POPLOGOSTYLE_THREE, POPLOGOSTYLE_FOUR;
    }

    /**
     * Edge position of the floating window.
     */
    public enum PopWinPosition {
        POS_LEFT, POS_BOTTOM, POS_RIGHT, POS_TOP;
    }

    private final Context context;
    private final boolean debugEnabled;
    private final int orientation;
    private final int loginOrientation;
    private final String gameKey;
    private final boolean forCloud;
    private final PopLogoStyle popLogoStyle;
    private final PopWinPosition popWinPosition;
    private final boolean smEnable;
    private final boolean checkEnable;
    private final boolean compatNotch;
    /**
     * Not final and package-visible, unlike the other fields, so code in this package can change
     * it after build.
     */
    boolean supportExcess;


    /**
     * Copies every builder field once, so later builder calls do not change a built config; the
     * builder can be reused to build another one.
     */
    public OperateConfig2(OperateConfigBuilder builder) {
        // Holds the application context from the builder, or null when the builder was given a
        // null context.
        context = builder.context;

        debugEnabled = builder.debugEnabled;
        orientation = builder.orientation;
        loginOrientation = builder.loginOrientation;
        supportExcess = builder.supportExcess;
        gameKey = builder.gameKey;
        forCloud = builder.forCloud;
        popLogoStyle = builder.popLogoStyle;
        popWinPosition = builder.popWinPosition;
        smEnable = builder.smEnable;
        checkEnable = builder.checkEnable;
        compatNotch = builder.compatNotch;
    }

    public boolean isCompatNotch() {
        return compatNotch;
    }

    /**
     * Get the configured game key.
     *
     * @return The game key.
     */

    public String getGameKey() {
        return gameKey;
    }

    /**
     * Get the orientation in use.
     *
     * <p>Cloud games always use portrait. Otherwise the requested orientation of the current
     * {@link Activity} is returned, or the configured orientation when there is no activity.
     *
     * @return The orientation.
     */

    public int getOrientation() {
        // The activity is looked up before the cloud check, but its value only matters for
        // non-cloud configs.
        Activity activity = ProviderRegistry.getInstance().getActivity();

        if (isForCloud()) {
            return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }

        // A live activity's requested orientation overrides the configured one, so the result can
        // change with the foreground activity, including SCREEN_ORIENTATION_UNSPECIFIED.
        return null == activity ? orientation : activity.getRequestedOrientation();
    }

    /**
     * Strengthen login verification by device capabilities.
     *
     * @return if strengthen login verification.
     */

    public boolean isSmEnable() {
        return smEnable;
    }

    /**
     * Check if login is enabled.
     *
     * @return if check is enable
     */

    public boolean isCheckEnable() {
        return checkEnable;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    /**
     * Is it supported on the cloud platform?
     *
     * @return if for cloud
     */

    public boolean isForCloud() {
        return forCloud;
    }

    /**
     * Whether the orientation in use is portrait or sensor portrait.
     *
     * @return true for portrait or sensor portrait
     */
    public boolean isLandscape() {
        // Despite the name, this returns true only for portrait and sensor portrait; cloud configs
        // always report true.
        int ori = getOrientation();
        return ori == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || ori == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
    }

    @Override
    public String toString() {
        return "OperateConfig{"
                + "mDebugEnabled="
                + debugEnabled
                + ", mOrientation="
                + orientation
                + ", mGameKey='"
                + gameKey
                + '\''
                + ", mForCloud="
                + forCloud
                + ", mPopLogoStyle="
                + popLogoStyle
                + ", mPopWinPosition="
                + popWinPosition
                + ", mSMEnable="
                + smEnable
                + ", mCheckEnable="
                + checkEnable
                + ", mLoginOrientation="
                + loginOrientation
                + ", mCompatNotch="
                + compatNotch
                + ", mSupportExcess="
                + supportExcess
                + '}';
    }

    /**
     * Configuration builder.
     */
    public static class OperateConfigBuilder {
        boolean supportExcess;
        Context context;
        boolean debugEnabled;
        int orientation;
        /**
         * Unlike orientation, this is not reset by applyDefaults and has no setter shown, so it
         * stays UNSPECIFIED unless set in this package.
         */
        int loginOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        String gameKey;
        boolean forCloud;
        PopLogoStyle popLogoStyle;
        PopWinPosition popWinPosition;
        boolean smEnable;
        boolean checkEnable;
        boolean compatNotch;

        /**
         * @param context The context; its application context is kept.
         */
        public OperateConfigBuilder(Context context) {
            // A null context is allowed and leaves the context field null.
            if (null != context) {
                this.context = context.getApplicationContext();
            }

            // Default values
            applyDefaults();
        }

        /**
         * Only these fields get defaults; gameKey stays null and forCloud and compatNotch stay
         * false until set.
         */
        private void applyDefaults() {
            debugEnabled = false;
            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            supportExcess = false;
            popLogoStyle = PopLogoStyle.POPLOGOSTYLE_ONE;
            popWinPosition = PopWinPosition.POS_LEFT;
            // Device-capability verification and the login check are on by default.
            smEnable = true;
            checkEnable = true;
        }

        /**
         * Accepts only the four fixed landscape/portrait values; sensor, unspecified and
         * user-defined values are rejected.
         */
        private boolean isValidOrientation(int orientation) {
            return orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    || orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        }

        /**
         * Build the instance of {@link OperateConfig2}
         *
         * @return instance of {@link OperateConfig2}
         */
        public OperateConfig2 build() {
            return new OperateConfig2(this);
        }

        /**
         * Set whether notch compatibility is enabled. The default is {@code false}.
         *
         * @param compatNotch Whether notch compatibility is enabled.
         * @return The current {@link OperateConfigBuilder} instance.
         */
        public OperateConfigBuilder setCompatNotch(boolean compatNotch) {
            this.compatNotch = compatNotch;
            return this;
        }

        /**
         * Turn on the debug switch.
         *
         * @param debugEnabled Whether to enable debugging or not. The default is {@code false}.
         * @return The current {@link OperateConfigBuilder} instance.
         */

        public OperateConfigBuilder setDebugEnabled(boolean debugEnabled) {
            this.debugEnabled = debugEnabled;
            return this;
        }

        /**
         * Set the game key.
         *
         * @param gameKey The game key.
         * @return The current {@link OperateConfigBuilder} instance.
         */

        public OperateConfigBuilder setGameKey(String gameKey) {
            this.gameKey = gameKey;
            return this;
        }

        /**
         * Set the game orientation. Only landscape, portrait, sensor landscape and sensor portrait
         * of {@link ActivityInfo} are accepted; other values are ignored.
         *
         * <p>The default is {@link ActivityInfo#SCREEN_ORIENTATION_LANDSCAPE}.
         *
         * @param orientation {@link ActivityInfo}
         * @return The current {@link OperateConfigBuilder} instance.
         */

        public OperateConfigBuilder setOrientation(int orientation) {
            // Invalid values are dropped silently and the previous orientation is kept, with no
            // error.
            if (isValidOrientation(orientation)) {
                this.orientation = orientation;
            }
            return this;
        }

        /**
         * Set the support excess flag. The default is {@code false}.
         *
         * @return The current {@link OperateConfigBuilder} instance.
         */

        public OperateConfigBuilder setSupportExcess(boolean supportExcess) {
            this.supportExcess = supportExcess;
            return this;
        }
    }

    // The recording screens' layout: whether the game stands upright, and whether the device
    // is a tablet (smallest width 600 dp or more).
    public boolean isVertical() {
        return isPortrait();
    }

    public boolean isTablet() {
        return AppContext.getContext().getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** Whether the game runs in portrait or sensor portrait. */
    public boolean isPortrait() {
        int ori = getOrientation();
        return ori == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || ori == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
    }

    /** The game's name: its application label, or "" without a context. */
    public String getGameName() {
        return context == null ? "" : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    /** The game's application id (its package), or "" without a context. */
    public String getAppId() {
        return context == null ? "" : context.getPackageName();
    }

    /** Whether the player comes only through the game box's authorisation, as a cloud game's does. */
    public boolean isOauthLogin() {
        return isForCloud();
    }

    /** Loads the SDK's entry config, which a page that starts from it needs first. */
    public void loadConfig(Activity activity, Callback callback) {
        SdkEnterConfigLoader.loadConfig(callback);
    }

    // Play time: the heartbeat's period in minutes, its response, and the failures after
    // which it backs off.
    public int getPlayTimePeriod() {
        return 5;
    }

    public Class playTimeHeartbeat() {
        return AbstractRequestHandler.class;
    }

    public boolean isPlayTimeRetryUpper(int retries) {
        return retries >= 3;
    }
}
