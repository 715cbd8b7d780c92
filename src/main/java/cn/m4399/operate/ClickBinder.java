/*
 * Looks up each item's view by id under the given parent and attaches the item's listener, making
 * each bound view focusable and clickable.
 */
package cn.m4399.operate;

import android.view.View;
import android.view.ViewGroup;

public abstract class ClickBinder {

    public static boolean bindClicks(ViewGroup activity, ClickItems.Item[] items) {
        if (null == activity || null == items || items.length <= 0) {
            return false;
        }

        for (ClickItems.Item item : items) {
            View view = activity.findViewById(item.id);
            // Items whose id matches no view, or that have no listener, are skipped without
            // notice, and the method still returns true.
            if (null != view && null != item.listener) {
                view.setFocusable(true);
                view.setClickable(true);
                view.setOnClickListener(item.listener);
            }
        }

        return true;
    }
}
