/*
 * Shows an HTML page in immersive full screen and finishes its activity when a back-to-game
 * broadcast arrives. initViews sets the forced status bar flag from isBackGameEnabled, enters
 * immersive mode and registers the receiver. onDestroy unregisters that receiver and clears the
 * forced flag, so registration and removal are paired across the fragment lifecycle. onViewCreated
 * and setOrientation reapply the status bar settings.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.m4399.operate.ReceiverFilters;
import cn.m4399.operate.StatusBarHelper;
import cn.m4399.operate.support.app.HtmlFragment;

public class HtmlFullScreenBackGameFragment extends HtmlFragment {

    /**
     * Kept so onDestroy can unregister the same instance; null when nothing is registered.
     */
    private BroadcastReceiver receiver;

    private void registerBackReceiver(Activity act) {
        act.registerReceiver(receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // Any throwable from finishing is caught, so a failure inside the broadcast
                    // callback only prints a stack trace.
                    finishActivity2();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }, ReceiverFilters.backGameFilter());
    }

    /**
     * Hook for subclasses; initViews passes its value to StatusBarHelper.setForced, and here it
     * turns forcing off.
     */
    protected boolean isBackGameEnabled() {
        return false;
    }

    @Override
    public void setOrientation(int orientation) {
        super.setOrientation(orientation);
        StatusBarHelper.enterImmersive(getActivity());
    }

    @Override
    protected void initViews() {
        super.initViews();

        StatusBarHelper.setForced(isBackGameEnabled());
        StatusBarHelper.enterImmersive(getActivity());
        // The fragment may already be detached, in which case no receiver is registered.
        if (getActivity() != null) {
            registerBackReceiver(getActivity());
        }
    }

    @Override
    public void onDestroy() {
        if (getActivity() != null && receiver != null) {
            getActivity().unregisterReceiver(receiver);
            // Clearing the field stops a second onDestroy from unregistering the same receiver
            // again.
            receiver = null;
        }
        StatusBarHelper.setForced(false); // 只要退出此类界面，就还原状态栏。
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        StatusBarHelper.applyToActivity(getActivity());
    }
}
