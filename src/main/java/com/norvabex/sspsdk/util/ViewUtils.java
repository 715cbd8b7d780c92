/*
 * Converts dp to pixels, reads screen metrics and offers small view helpers: corner clipping,
 * detaching views, a pulsing guide overlay, a widened touch area and text colour. The guide helper
 * returns the views it adds, so removeViews can take them off the parent later. The view helpers
 * change the views they are given, and the guide and touch-area helpers also change the parent.
 */
package com.norvabex.sspsdk.util;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Outline;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norvabex.sspsdk.core.ad.AdSize;

import java.util.ArrayList;
import java.util.List;

/** Sizes and small view helpers of the SDK's screens. */
public final class ViewUtils {
    private ViewUtils() {
    }

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before the cast rounds positive values to the nearest pixel. For example, 10
        // dp at density 2.75 gives 27.5 + 0.5, which becomes 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** A text size in dp that follows the user's font scale. */
    public static float scaleTextSize(Context context, int dp) {
        // The result is still in dp. For example, 14 at font scale 1.3 gives 18.2.
        return dp * context.getResources().getConfiguration().fontScale;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** The whole display's height, bars included. */
    public static int getRealScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            // Without a window manager, the resource metrics height is used instead.
            return getScreenHeight(context);
        }
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getRealMetrics(metrics);
        return metrics.heightPixels;
    }

    public static float getStatusBarHeight(Context context) {
        // The system dimension is looked up by name; the result is 0 px when it is absent.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimension(id) : 0;
    }

    public static void setRoundCorner(View view, final int radius) {
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline outline) {
                // The outline is computed from the view's current size each time it is asked for,
                // so it follows resizes.
                outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), radius);
            }
        });
        // With a radius of 0 or less the outline stays set, but nothing is clipped.
        view.setClipToOutline(radius > 0);
    }

    /** Takes each view out of its parent; clears the list too when asked. */
    public static void removeViews(List<View> views, boolean clear) {
        if (views == null) {
            return;
        }
        for (View v : views) {
            // Views that have no ViewGroup parent are passed over.
            if (v.getParent() instanceof ViewGroup) {
                ((ViewGroup) v.getParent()).removeView(v);
            }
        }
        if (clear) {
            views.clear();
        }
    }

    /**
     * Adds a guide over the parent: a layer of the given colour that takes the touches (first in
     * the list), a dot of the small size at the point, a ring of the large size pulsing around it
     * ({@code repeat} times, -1 for ever) and the text under it, if any.
     */
    public static List<View> addGuideViews(ViewGroup parent, Point point, AdSize dot, AdSize ring,
                                           int color, String text, int repeat) {
        // Only the layer and the holder go into the list; the ring, dot and label sit inside the
        // holder and leave with it.
        List<View> views = new ArrayList<>();
        Context context = parent.getContext();
        View layer = new View(context);
        layer.setBackgroundColor(color);
        parent.addView(layer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        views.add(layer);
        FrameLayout holder = new FrameLayout(context);
        parent.addView(holder, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        views.add(holder);
        // The ring is added before the dot so the dot is drawn on top of it.
        View ringView = circle(context, 0x66FFFFFF);
        holder.addView(ringView, at(point, ring));
        View dotView = circle(context, 0xFFFFFFFF);
        holder.addView(dotView, at(point, dot));
        // Alpha runs from 1 to 0.2 over 800 ms. The repeat count means extra runs, so repeat 2
        // gives three runs, 2.4 s in total.
        ObjectAnimator pulse = ObjectAnimator.ofFloat(ringView, View.ALPHA, 1f, 0.2f);
        pulse.setDuration(800);
        pulse.setRepeatCount(repeat < 0 ? ValueAnimator.INFINITE : repeat);
        pulse.start();
        if (text != null) {
            TextView label = new TextView(context);
            label.setText(text);
            label.setTextColor(0xFFFFFFFF);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
            // The label is centred across the holder, not at point.x, with its top just below the
            // ring.
            lp.topMargin = point.y + ring.height / 2;
            holder.addView(label, lp);
        }
        return views;
    }

    private static View circle(Context context, int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(color);
        View v = new View(context);
        v.setBackground(shape);
        return v;
    }

    private static FrameLayout.LayoutParams at(Point center, AdSize size) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size.width, size.height);
        // Integer halves centre the view on the point. For example, center (200,300) with size
        // 60x40 gives margins 170 and 280.
        lp.leftMargin = center.x - size.width / 2;
        lp.topMargin = center.y - size.height / 2;
        return lp;
    }

    /** Widens the view's touch area by the given pixels, once its parent is laid out. */
    public static void expandTouchArea(final View view, final int left, final int top, final int right, final int bottom) {
        // Posting defers the work until the view is attached and laid out, when its hit rect in
        // parent coordinates is known.
        view.post(new Runnable() {
            @Override
            public void run() {
                // Without a parent view nothing is changed.
                if (!(view.getParent() instanceof View)) {
                    return;
                }
                Rect rect = new Rect();
                view.getHitRect(rect);
                // For example, a hit rect of (10,10,50,50) widened by 20 on each side becomes
                // (-10,-10,70,70). A parent holds one TouchDelegate, so this replaces any delegate
                // it had.
                rect.set(rect.left - left, rect.top - top, rect.right + right, rect.bottom + bottom);
                ((View) view.getParent()).setTouchDelegate(new TouchDelegate(rect, view));
            }
        });
    }

    /** Text and links in one colour. */
    public static void applyTextColor(TextView view, int color) {
        view.setTextColor(color);
        // Links get the same colour as the text.
        view.setLinkTextColor(color);
    }
}
