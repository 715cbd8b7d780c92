package com.sigmob.windad.natives;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sigmob.windad.WindAds;

/**
 * Stand-in for Sigmob's ad loader; the ad service is not rebuilt. {@link #loadAd} makes a plain
 * view naming the ad, which closes when tapped, and hands it over on the main thread; it answers
 * an error when the SDK has not started or the placement id is empty.
 */
public class WindNativeUnifiedAd {
    public interface NativeAdLoadListener {
        void onAdLoad(View adView);

        void onAdError(int code, String msg);
    }

    private final Context context;
    private final String placementId;

    public WindNativeUnifiedAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    public void loadAd(final NativeAdLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!WindAds.sharedAds().isInit()) {
                listener.onAdError(600100, "sdk not started");
            } else if (TextUtils.isEmpty(placementId)) {
                listener.onAdError(600101, "empty placement id");
            } else {
                TextView view = new TextView(context);
                view.setText("广告 " + placementId);
                view.setGravity(Gravity.CENTER);
                view.setTextColor(Color.WHITE);
                view.setBackgroundColor(Color.rgb(150, 40, 160));
                view.setOnClickListener(v -> ((ViewGroup) v.getParent()).removeView(v));
                listener.onAdLoad(view);
            }
        });
    }
}
