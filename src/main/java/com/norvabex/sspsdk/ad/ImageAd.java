/*
 * Turns each order of an ad answer into a shown image ad. load sends the request and hands the
 * orders back as ImageAd objects; getAdView builds the view once; show places it according to the
 * order's ad type, in a dialog for interstitials and in the activity's content otherwise.
 * Attaching the view reports the impression, tells the listener and starts a splash's one-second
 * countdown. The runnable ticks the countdown down, and both taps and the countdown's end lead to
 * close, which runs at most once.
 */
package com.norvabex.sspsdk.ad;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.norvabex.sspsdk.IQYNative;
import com.norvabex.sspsdk.IQyBanner;
import com.norvabex.sspsdk.QyAdSlot;
import com.norvabex.sspsdk.adrequest.AdRequest;
import com.norvabex.sspsdk.adrequest.AdRequestCallback;
import com.norvabex.sspsdk.component.button.CountDownButton;
import com.norvabex.sspsdk.component.imageview.QYNiceImageView;
import com.norvabex.sspsdk.constant.AdEvent;
import com.norvabex.sspsdk.constant.AdSlotType;
import com.norvabex.sspsdk.constant.ClickArea;
import com.norvabex.sspsdk.core.action.ClickHandler;
import com.norvabex.sspsdk.core.ad.AdOrder;
import com.norvabex.sspsdk.core.ad.AdRuleChecker;
import com.norvabex.sspsdk.core.event.ClickEvent;
import com.norvabex.sspsdk.ssp.callback.AdErrorCallback;
import com.norvabex.sspsdk.thread.ThreadManager;
import com.norvabex.sspsdk.tracking.AdEventReporter;
import com.norvabex.sspsdk.util.DataUtils;
import com.norvabex.sspsdk.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * An ad shown as its image: splash (full screen, with a skip countdown), banner and native
 * (with a close mark) and interstitial (the same in a dialog). Its impression is reported when
 * the view is attached; a tap is a click, the close mark or the countdown's end closes it.
 */
public class ImageAd implements IQyBanner, View.OnClickListener, Runnable {
    private final Context context;
    final AdOrder order;
    private IQYNative.AdInteractionListener listener;
    /**
     * Built on the first getAdView call and reused, so the attach hook and the close mark are
     * added only once.
     */
    private FrameLayout view;
    /**
     * Only set for splash ads; its presence is what starts the countdown on attach.
     */
    private CountDownButton skip;
    private int secondsLeft;
    /**
     * Set only when show put an interstitial in a dialog; close then dismisses the dialog instead
     * of removing the view.
     */
    private Dialog dialog;
    /**
     * Makes close run once, even if the countdown and a tap both reach it.
     */
    private boolean closed;

    ImageAd(Context context, AdOrder order) {
        this.context = context;
        this.order = order;
    }

    /** What a load of image ads ends in. */
    public interface Loaded extends AdErrorCallback {
        void onLoad(List<ImageAd> ads);
    }

    /**
     * Requests ads of the type for the slot; the callback gets, on the main thread, the orders as
     * ads or the error (5 when the answer held none).
     */
    public static void load(final Context context, QyAdSlot slot, AdSlotType type, int flag, final Loaded callback) {
        // The request's answers are passed to ThreadManager's executor before the callback runs,
        // for errors and successes alike.
        AdRequest.newBuilder().setSlot(slot).setAdType(type).setFlag(flag).setCallback(new AdRequestCallback() {
            @Override
            public void onError(final int code, @NonNull final String msg) {
                ThreadManager.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(code, msg);
                    }
                });
            }

            @Override
            public void onSuccess(@NonNull AdRuleChecker checker) {
                // One ImageAd per order, in the checker's order; an empty list turns into error 5
                // instead of onLoad.
                final List<ImageAd> ads = new ArrayList<>();
                for (AdOrder order : checker.getOrders()) {
                    ads.add(new ImageAd(context, order));
                }
                ThreadManager.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        if (ads.isEmpty()) {
                            callback.onError(5, "no ad");
                        } else {
                            callback.onLoad(ads);
                        }
                    }
                });
            }
        }).build().send();
    }

    @Override
    public void setAdInteractionListener(IQYNative.AdInteractionListener listener) {
        this.listener = listener;
    }

    @Override
    public View getAdView() {
        if (view != null) {
            return view;
        }
        view = new FrameLayout(context);
        QYNiceImageView image = new QYNiceImageView(context);
        image.setImageUrl(order.getPlayUrl());
        image.setOnClickListener(this);
        view.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        TextView close;
        if (AdSlotType.SPLASH.equals(order.getAdType())) {
            skip = new CountDownButton(context, false);
            skip.setPrefixText("s 跳过");
            // The order's duration is in milliseconds and is cut to whole seconds: 3000 gives 3,
            // 1500 gives 1, and 0 or less falls back to 5.
            secondsLeft = order.getDuration() > 0 ? order.getDuration() / 1000 : 5;
            skip.setSeconds(secondsLeft);
            close = skip;
        } else {
            close = new TextView(context);
            close.setText("×");
        }
        close.setTextColor(Color.WHITE);
        // Half-transparent black (alpha 0x80) behind the white text.
        close.setBackgroundColor(0x80000000);
        int pad = ViewUtils.dp2px(context, 6);
        close.setPadding(pad * 2, pad, pad * 2, pad);
        close.setOnClickListener(this);
        view.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Runs on each attach, so a view removed and added again reports another
                // impression.
                AdEventReporter.getInstance().reportAdEvent(order, AdEvent.AD_EVENT_IMPRESSION, null);
                if (listener != null) {
                    listener.onAdShow();
                }
                if (skip != null) {
                    // The first tick comes a second after the view appears; a detach removes
                    // pending ticks, and a later attach resumes from secondsLeft.
                    view.postDelayed(ImageAd.this, 1000);
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                view.removeCallbacks(ImageAd.this);
            }
        });
        return view;
    }

    @Override
    public void show(Activity activity) {
        View v = getAdView();
        // Interstitials go into a translucent full-screen dialog that the back key can't cancel,
        // so only the close mark ends it.
        if (AdSlotType.INTERSTITIAL.equals(order.getAdType())) {
            dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
            dialog.setContentView(v);
            dialog.setCancelable(false);
            dialog.show();
            return;
        }
        boolean splash = AdSlotType.SPLASH.equals(order.getAdType());
        // Other types are added to the activity's content at the bottom: a splash at full height,
        // banner and native at their own height.
        activity.addContentView(v, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                splash ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));
    }

    /** The splash countdown's tick. */
    @Override
    public void run() {
        // Starting from 5, the ticks show 4, 3, 2, 1 and then 0, closing on the fifth. A start of
        // 0 (duration under 1000 ms) goes to -1 on the first tick, shows 0 and closes.
        secondsLeft--;
        skip.setSeconds(Math.max(secondsLeft, 0));
        if (secondsLeft <= 0) {
            close();
        } else {
            view.postDelayed(this, 1000);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the image counts as a click; a tap on anything else wired here, the close mark or
        // the skip button, closes the ad.
        if (!(v instanceof QYNiceImageView)) {
            close();
            return;
        }
        ClickEvent event = new ClickEvent.ClickEventBuilder().setClickArea(ClickArea.GRAPHIC).setView(v)
                .setViewLocation(DataUtils.getViewLocation(v)).build();
        // The click is reported before it is handled, whatever ClickHandler returns; onAdClick
        // fires only for results other than -1.
        AdEventReporter.getInstance().reportAdEvent(order, AdEvent.AD_EVENT_CLICK, DataUtils.buildClickParams(event, view));
        if (ClickHandler.handleClick(context, order, event) != -1 && listener != null) {
            listener.onAdClick();
        }
    }

    private void close() {
        if (closed) {
            return;
        }
        closed = true;
        ClickEvent event = new ClickEvent.ClickEventBuilder().setClickArea(ClickArea.CLOSE).build();
        // A close is reported as a click on the close area, with no view or location.
        AdEventReporter.getInstance().reportAdEvent(order, AdEvent.AD_EVENT_CLICK, DataUtils.buildClickParams(event, view));
        // Dismissing the dialog or removing the view detaches it, which also removes pending
        // countdown ticks.
        if (dialog != null) {
            dialog.dismiss();
        } else if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        if (listener != null) {
            listener.onAdClose();
        }
    }
}
