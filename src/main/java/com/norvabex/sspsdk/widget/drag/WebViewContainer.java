/*
 * Intercepts every touch in dispatchTouchEvent before the child page sees it, keeping the raw down
 * point and a dragging flag for the length of one gesture. A move becomes a drag only when
 * dragging is enabled and its vertical travel passes the touch slop. From then on, moves go to the
 * listeners and are kept from the page, and the lift that ends a drag reports no tap.
 */
package com.norvabex.sspsdk.widget.drag;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a card's page. Its listeners hear taps on it and, when dragging is enabled, vertical
 * drags (the distance from where the finger went down), which it then keeps from the page.
 */
public class WebViewContainer extends FrameLayout {
    private final List<ContainerListener> listeners = new ArrayList<>();
    private final int touchSlop;
    private boolean dragEnabled;
    private boolean dragging;
    private float downX;
    private float downY;

    public interface ContainerListener {
        void onDrag(float totalDistanceX, float totalDistanceY);

        void onTap();
    }

    public WebViewContainer(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public void addListener(ContainerListener listener) {
        listeners.add(listener);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getRawX();
                downY = ev.getRawY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = downY - ev.getRawY();
                // Once dragging is set, it holds for the rest of the gesture, even if the finger
                // comes back within the slop. Distances are down minus now, so upward travel is
                // positive: down at y 500 and now at 440 gives dy 60.
                if (dragEnabled && (dragging || Math.abs(dy) > touchSlop)) {
                    dragging = true;
                    for (ContainerListener l : listeners) {
                        l.onDrag(downX - ev.getRawX(), dy);
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // Any lift without a drag counts as a tap, including a long horizontal move or any
                // lift while dragging is off.
                if (!dragging) {
                    for (ContainerListener l : listeners) {
                        l.onTap();
                    }
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
