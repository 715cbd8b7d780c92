package com.norvabex.sspsdk;

/** Values an app hands the SDK about its user and device; any may be null. */
public interface QyCustomMade {
    QyLocation getQyLocation();

    String getOaid();

    String getQyid();

    String getIqid();

    String getDeviceFingerprint();

    String getChannelId();

    String getUserType();

    String getUserId();

    String getUserCookie();

    /**
     * The only primitive here, so it can never be null, unlike the others.
     */
    int getAppMode();

    String getPersonalAdSwitch();

    String getAdxAdSwitch();
}
