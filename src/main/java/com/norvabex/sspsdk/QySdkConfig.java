/*
 * Immutable settings built once through Builder and read by QySdk.init; build copies the builder's
 * fields without checking them.
 */
package com.norvabex.sspsdk;

/** The app's settings for {@link QySdk#init}. */
public final class QySdkConfig {
    private final String appId;
    private final String appName;
    private final boolean debug;
    private final QyCustomMade qyCustomMade;

    private QySdkConfig(Builder builder) {
        appId = builder.appId;
        appName = builder.appName;
        debug = builder.debug;
        qyCustomMade = builder.qyCustomMade;
    }

    public static Builder newAdConfig() {
        return new Builder();
    }

    public String getAppId() {
        // QySdk.init fails with code 1 when this is null or empty, or when the config itself is
        // null.
        return appId;
    }

    public String getAppName() {
        return appName;
    }

    public boolean isDebug() {
        return debug;
    }

    public QyCustomMade getQyCustomMade() {
        // Null unless the Builder was given one.
        return qyCustomMade;
    }

    public static final class Builder {
        private String appId;
        private String appName;
        /**
         * Every field left unset stays null, or false for debug.
         */
        private boolean debug;
        private QyCustomMade qyCustomMade;

        public Builder appId(String value) {
            appId = value;
            return this;
        }

        public Builder appName(String value) {
            appName = value;
            return this;
        }

        public Builder debug(boolean value) {
            debug = value;
            return this;
        }

        /** The app's own user and device values, for apps that have them. */
        public Builder qyCustomMade(QyCustomMade value) {
            qyCustomMade = value;
            return this;
        }

        /**
         * Each build returns a new config; changing the builder afterwards does not alter configs
         * already built.
         */
        public QySdkConfig build() {
            return new QySdkConfig(this);
        }
    }
}
