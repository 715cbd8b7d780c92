/*
 * Forwards connectivity-change broadcasts to a single listener, passing the current network state
 * string and skipping repeats of the last delivered state. register stores the listener, replacing
 * any earlier one, and registers the shared receiver on the application context. unregister
 * removes that receiver and swallows any exception, such as the one thrown for a receiver that is
 * not registered. All state is static, so callers share one listener and one remembered state.
 */
package cn.m4399.operate.extension.index;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import cn.m4399.operate.AndroidVersion;

public abstract class NetworkMonitor {
    private static NetworkListener listener;
    private static String lastNetworkState;
    private static boolean registered;
    private static final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {

                // A null state means nothing has been delivered yet, so the first broadcast is
                // always passed on; after that, only a differing state is passed on.
                if (lastNetworkState == null || !lastNetworkState.equals(AndroidVersion.getNetworkState())) {
                    if (listener != null) {
                        listener.onNetworkChanged(AndroidVersion.getNetworkState());
                        // The state is recorded only after it has been delivered, so broadcasts
                        // that arrive with no listener set are not remembered.
                        lastNetworkState = AndroidVersion.getNetworkState();
                    }
                }
            }
        }
    };

    public static void unregister(Context context) {
        try {
            if (registered) {
                context.getApplicationContext().unregisterReceiver(networkReceiver);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    public static void register(Context context, NetworkListener networkListener) {
        listener = networkListener;
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // The application context keeps the receiver independent of the caller's lifetime;
        // unregister uses the same context.
        context.getApplicationContext().registerReceiver(networkReceiver, filter);

        registered = true;
    }

    public interface NetworkListener {
        void onNetworkChanged(String networkState);
    }
}
