package com.norvabex.sspsdk.base;

import com.norvabex.sspsdk.ad.DeviceInfo;

/** The SDK's mode: the host's debug switch marks requests and stats as development traffic. */
public final class SdkContext {
    private static final SdkContext INSTANCE = new SdkContext();

    private SdkContext() {
    }

    public static SdkContext getInstance() {
        return INSTANCE;
    }

    /**
     * Both modes read the same DeviceInfo flag, so they cannot differ.
     */
    public boolean isDevMode() {
        return DeviceInfo.isDebug();
    }

    public boolean isDebugMode() {
        return DeviceInfo.isDebug();
    }
}
