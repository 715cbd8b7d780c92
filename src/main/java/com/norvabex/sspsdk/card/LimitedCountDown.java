/*
 * Shows a clickable label over the video with an offer title and a one-second countdown, driven by
 * posts on the label itself. start and pause add and remove the pending tick. Each tick decrements
 * left and either redraws or hides the label, and reset restores the full count. A tap forwards a
 * click event to the host of the tap listener.
 */
package com.norvabex.sspsdk.card;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norvabex.sspsdk.constant.ClickArea;
import com.norvabex.sspsdk.core.ad.AdOrder;
import com.norvabex.sspsdk.core.event.ClickEvent;
import com.norvabex.sspsdk.util.DataUtils;

/**
 * A limited-time offer over the video: the ad's button title and the seconds left; it goes when
 * they run out. A negative time shows the title with no countdown.
 */
class LimitedCountDown implements CountDownTimer2, Runnable, View.OnClickListener {
    private final ViewGroup parent;
    private final TextView label;
    private final String title;
    private final int seconds;
    private int left;
    private TapListener listener;

    LimitedCountDown(ViewGroup parent, AdOrder ad, int millis) {
        this.parent = parent;
        title = ad.getButtonTitle();
        // Milliseconds are cut to whole seconds, so 4500 gives 4, and anything under 1000 gives 0,
        // which shows the bare title and never ticks.
        seconds = millis / 1000;
        left = seconds;
        label = new TextView(parent.getContext());
        label.setTextColor(Color.WHITE);
        label.setBackgroundColor(0xaa01050d);
        label.setGravity(Gravity.CENTER);
        label.setOnClickListener(this);
        parent.addView(label, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        show();
    }

    private void show() {
        label.setText(left > 0 ? title + " " + left + "s" : title);
    }

    @Override
    public void setListener(TapListener listener) {
        this.listener = listener;
    }

    @Override
    public void start() {
        // Removing first keeps repeated start calls from stacking ticks, which would make the
        // count fall faster than once a second.
        label.removeCallbacks(this);
        if (left > 0) {
            label.postDelayed(this, 1000);
        }
    }

    @Override
    public void pause() {
        label.removeCallbacks(this);
    }

    @Override
    public void run() {
        // With left at 3 after start, the ticks show 2 and then 1, and the third tick reaches 0
        // and hides the label.
        if (--left <= 0) {
            hide();
        } else {
            show();
            label.postDelayed(this, 1000);
        }
    }

    @Override
    public void reset() {
        left = seconds;
        show();
    }

    @Override
    public void hide() {
        label.setVisibility(View.GONE);
    }

    @Override
    public void destroy() {
        label.removeCallbacks(this);
        parent.removeView(label);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            ((CardHostView.TapHintListener) listener).host.onAdClick(new ClickEvent.ClickEventBuilder()
                    .setClickArea(ClickArea.LAYER_GRAPHIC).setView(v).setViewInfo(DataUtils.collectViewInfo(v)).build());
        }
    }
}
