/*
 * Tap hint laid over a parent view: guide views centred horizontally at one third of the parent's
 * height (a 1080 by 1920 parent gives 540, 640), with hint text that ends in the button title. A
 * release on the first of those views becomes a LAYER_GRAPHIC ClickEvent for the host, and destroy
 * removes the views again; reset and hide do nothing.
 */
package com.norvabex.sspsdk.card;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.norvabex.sspsdk.constant.ClickArea;
import com.norvabex.sspsdk.core.ad.AdOrder;
import com.norvabex.sspsdk.core.ad.AdSize;
import com.norvabex.sspsdk.core.event.ClickEvent;
import com.norvabex.sspsdk.util.DataUtils;
import com.norvabex.sspsdk.util.ViewUtils;

import java.util.List;

class ScreenTapHintView implements CountDownTimer2 {

    private final List<View> hintViews;
    private CountDownTimer2.TapListener listener;

    /**
     * The parent must already be laid out, because its width and height place the hint.
     */
    ScreenTapHintView(ViewGroup parent, AdOrder adData) {
        hintViews = ViewUtils.addGuideViews(parent,
                new Point(parent.getWidth() / 2, parent.getHeight() / 3),
                new AdSize(
                        ViewUtils.dp2px(parent.getContext(), 22f),
                        ViewUtils.dp2px(parent.getContext(), 22f)),
                new AdSize(
                        ViewUtils.dp2px(parent.getContext(), 64f),
                        ViewUtils.dp2px(parent.getContext(), 64f)),
                Color.parseColor("#aa01050d"),
                "点击屏幕 " + adData.getButtonTitle(),
                4);

        if (hintViews.size()>0) {
            // Only the first view listens; when the list is empty no touch is handled.
            hintViews.get(0).setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Raw coordinates are positions on the screen, not inside the view.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        ClickEvent.ClickEventBuilder eventBuilder = new ClickEvent.ClickEventBuilder()
                                .setClickArea(ClickArea.LAYER_GRAPHIC)
                                .setView(v)
                                .setViewInfo(DataUtils.collectViewInfo(v))
                                .setTouchPoint((int)event.getRawX(), (int)event.getRawY());
                        ClickEvent clickEvent = eventBuilder.build();

                        // The listener must be a CardHostView.TapHintListener; without one the
                        // release is swallowed and no event is sent.
                        if (listener != null) {
                            ((CardHostView.TapHintListener) listener).host.onAdClick(clickEvent);
                        }
                    }
                    // Returning true for every action keeps the later events of the gesture coming
                    // to this view and stops them from reaching views beneath it.
                    return true;
                }
            });
        }
    }

    @Override
    public void setListener(TapListener listener) {
        this.listener = listener;
    }

    @Override
    public void reset() {

    }

    @Override
    public void hide() {

    }

    @Override
    public void destroy() {
        ViewUtils.removeViews(hintViews, true);
    }
}
