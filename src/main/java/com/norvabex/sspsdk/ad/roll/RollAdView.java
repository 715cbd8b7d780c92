/*
 * Plays a pod of ad orders in sequence inside one PlayerView and reports each order's playback and
 * clicks. The constructor prepares the first order. Playback state callbacks advance index, reset
 * the player and prepare the next order, while progress, clicks and actions are reported against
 * the order at index. Once index passes the last order, every callback returns early.
 */
package com.norvabex.sspsdk.ad.roll;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import com.norvabex.sspsdk.QyAdSlot;
import com.norvabex.sspsdk.constant.AdEvent;
import com.norvabex.sspsdk.constant.ClickArea;
import com.norvabex.sspsdk.core.action.ClickHandler;
import com.norvabex.sspsdk.core.ad.AdOrder;
import com.norvabex.sspsdk.core.ad.AdRuleChecker;
import com.norvabex.sspsdk.core.event.ClickEvent;
import com.norvabex.sspsdk.player.PlayerController;
import com.norvabex.sspsdk.player.PlayerView;
import com.norvabex.sspsdk.ssp.callback.AdCallback;
import com.norvabex.sspsdk.tracking.AdEventReporter;
import com.norvabex.sspsdk.util.DataUtils;

import java.util.List;

/**
 * A roll (pre-roll) ad: the pod's orders played one after another in a player view, for the app
 * to place before its own video. No view without an order or outside an activity.
 */
public class RollAdView implements AdCallback, View.OnClickListener {
    private final Context context;
    private final List<AdOrder> orders;
    private PlayerView player;
    /**
     * Position of the order now playing; it only grows, and it equals orders.size() after the last
     * order completes.
     */
    private int index;

    public RollAdView(Context context, AdRuleChecker checker, QyAdSlot slot) {
        this.context = context;
        this.orders = checker.getOrders();
        // PlayerController takes an Activity, hence the instanceof check before the cast; the
        // first order's cover is the one handed to it.
        if (context instanceof Activity && !orders.isEmpty()) {
            player = new PlayerView(context, null);
            player.setAdCallback(this);
            player.setOnClickListener(this);
            player.setRenderView(new PlayerController((Activity) context, orders.get(0).getCoverUrl()));
            player.prepare(orders.get(0));
        }
    }

    public View getRollView() {
        return player;
    }

    @Override
    public void onPlayStateChanged(int state) {
        if (index >= orders.size()) {
            return;
        }
        AdOrder order = orders.get(index);
        // State 4 reports a start, and state 8 reports a complete followed by a stop for the
        // current order; other states are ignored here. With two orders, the first 8 reports on
        // order 0, moves index to 1 and prepares order 1; the second 8 reports on order 1 and sets
        // index to 2, after which all callbacks return early.
        if (state == 4) {
            AdEventReporter.getInstance().reportAdEvent(order, AdEvent.AD_EVENT_START, null);
        } else if (state == 8) {
            AdEventReporter.getInstance().reportAdEvent(order, AdEvent.AD_EVENT_COMPLETE, null);
            AdEventReporter.getInstance().reportAdEvent(order, AdEvent.AD_EVENT_STOP, null);
            if (++index < orders.size()) {
                player.reset();
                player.prepare(orders.get(index));
            }
        }
    }

    @Override
    public void onProgress(int position) {
        if (index >= orders.size()) {
            return;
        }
        AdEventReporter.getInstance().reportProgress(orders.get(index), position);
    }

    @Override
    public void onClick(View v) {
        onAction(new ClickEvent.ClickEventBuilder().setClickArea(ClickArea.CLICK_AREA_PLAYER).setView(v)
                .setPosition(DataUtils.getViewPosition(v)).build());
    }

    @Override
    public void onAction(@NonNull ClickEvent event) {
        if (index >= orders.size()) {
            return;
        }
        AdOrder order = orders.get(index);
        AdEventReporter.getInstance().reportAdEvent(order, AdEvent.AD_EVENT_CLICK,
                DataUtils.buildClickParams(event, player));
        ClickHandler.handleClick(context, order, event);
    }
}
