package cn.m4399.operate.account;

import android.app.Activity;

import cn.m4399.operate.provider.ProviderRegistry;

public abstract class AccountLauncher {
    /**
     * Reads the legacy config from the provider registry before opening the page.
     */
    public static void showAccountPage(Activity activity) {
        ProviderRegistry.getInstance().getLegacyConfig();
        throw null;
    }
}
