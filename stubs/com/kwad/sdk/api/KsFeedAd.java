package com.kwad.sdk.api;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for a loaded Kuaishou ad; the ad service is not rebuilt. Its view is a plain view
 * naming the ad, which closes when tapped.
 */
public class KsFeedAd {
    private final String text;

    KsFeedAd(String text) {
        this.text = text;
    }

    public View getFeedView(Context context) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.rgb(230, 90, 0));
        view.setOnClickListener(v -> ((ViewGroup) v.getParent()).removeView(v));
        return view;
    }
}
