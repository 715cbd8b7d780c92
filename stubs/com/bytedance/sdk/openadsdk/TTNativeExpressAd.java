package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for Pangle's express ad; the ad service is not rebuilt. {@link #render} makes a plain
 * view naming the ad, which closes when tapped, and hands it to the listener on the main thread.
 */
public class TTNativeExpressAd {
    public interface ExpressAdInteractionListener {
        void onRenderSuccess(View view, float width, float height);
    }

    private final Context context;
    private final String text;
    private ExpressAdInteractionListener listener;

    TTNativeExpressAd(Context context, String text) {
        this.context = context;
        this.text = text;
    }

    public void setExpressInteractionListener(ExpressAdInteractionListener listener) {
        this.listener = listener;
    }

    public void render() {
        TTAdSdk.MAIN.post(() -> {
            TextView view = new TextView(context);
            view.setText(text);
            view.setGravity(Gravity.CENTER);
            view.setTextColor(Color.WHITE);
            view.setBackgroundColor(Color.rgb(0, 90, 200));
            view.setOnClickListener(v -> ((ViewGroup) v.getParent()).removeView(v));
            // Sizes are -1 here; Pangle passes the rendered ad's width and height.
            listener.onRenderSuccess(view, -1, -1);
        });
    }
}
