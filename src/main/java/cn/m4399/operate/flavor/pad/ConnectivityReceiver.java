package cn.m4399.operate.flavor.pad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

/**
 * The purchase check's receiver: a change of network, or the game box installed, upgraded or
 * removed, checks the steps again.
 */
class ConnectivityReceiver extends BroadcastReceiver {
    /**
     * The check page whose steps each broadcast refreshes.
     */
    private final CheckFragment fragment;

    ConnectivityReceiver(CheckFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every broadcast received rechecks the steps; the intent's action is not looked at.
        fragment.refreshStatus();
    }

    /** Opens the system's network settings, where the player connects. */
    static void openNetworkSettings(Context context) {
        // Opened from the given context.
        context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
    }
}
