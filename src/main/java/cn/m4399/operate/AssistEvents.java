package cn.m4399.operate;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Events for the SDK's floating assistant, sent in the app as a local broadcast carrying the
 * event's number ("what"; 2: a dialog hides the assistant).
 */
public abstract class AssistEvents {
    public static final String ACTION = "cn.m4399.operate.ASSIST_EVENT";

    public static void post(int what) {
        // A local broadcast: only receivers registered with LocalBroadcastManager in this app get
        // it.
        LocalBroadcastManager.getInstance(AppContext.getContext())
                .sendBroadcast(new Intent(ACTION).putExtra("what", what));
    }
}
