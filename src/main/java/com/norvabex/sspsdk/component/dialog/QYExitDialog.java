/*
 * Builds a small dialog with a message and two buttons, go on watching or leave. Either button
 * dismisses it, and only the leave button calls onExit, when a listener is set. Call setAd before
 * setTitle, because an empty title is filled in from the ad's app name at the moment setTitle
 * runs.
 */
package com.norvabex.sspsdk.component.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvabex.sspsdk.core.ad.AdOrder;

/**
 * Asks before a reward video is left early: go on watching, or leave without the reward (a
 * choice only offered when exit is enabled).
 */
public class QYExitDialog extends Dialog implements View.OnClickListener {
    private final TextView message;
    private final Button exitButton;
    private final Button continueButton;
    private AdOrder ad;
    private Listener listener;

    public interface Listener {
        void onExit();
    }

    public QYExitDialog(Activity activity) {
        super(activity);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // 16dp of padding converted to pixels, so a density of 3 gives 48px.
        int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        message = new TextView(activity);
        root.addView(message);
        continueButton = new Button(activity);
        continueButton.setText("继续观看");
        continueButton.setOnClickListener(this);
        root.addView(continueButton);
        exitButton = new Button(activity);
        exitButton.setText("放弃奖励");
        exitButton.setOnClickListener(this);
        root.addView(exitButton);
        setContentView(root);
        // The back key and outside taps do not close it, so the only way out is one of the two
        // buttons.
        setCancelable(false);
    }

    public void setAd(AdOrder ad) {
        this.ad = ad;
    }

    public void setExitEnabled(boolean enabled) {
        // With exit disabled, continue is the only choice left.
        exitButton.setEnabled(enabled);
    }

    /** An empty title gives the default question, with the ad's app name when it has one. */
    @Override
    public void setTitle(CharSequence title) {
        if (TextUtils.isEmpty(title)) {
            // An app name "X" gives "看完X的视频才能领取奖励，确定离开吗？"; no ad, or an empty name, gives "看完视频…"
            // instead.
            String app = ad != null ? ad.getAppName() : "";
            title = "看完" + (TextUtils.isEmpty(app) ? "视频" : app + "的视频") + "才能领取奖励，确定离开吗？";
        }
        message.setText(title);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // The dialog is closed on either button before the listener runs.
        dismiss();
        if (v == exitButton && listener != null) {
            listener.onExit();
        }
    }
}
