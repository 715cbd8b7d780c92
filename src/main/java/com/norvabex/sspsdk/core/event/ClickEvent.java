/*
 * Carries one click: its area, view and view rectangle, all fixed by ClickEventBuilder, plus the
 * download state and info, which are set afterwards. The touchCoords string comes from two
 * setters. setRawTouchCoords appends, while setTouchCoords replaces the whole string. So the
 * documented "down,up,raw" form needs setTouchCoords before setRawTouchCoords. If setTouchCoords
 * runs after build, it drops the raw pair the builder added.
 */
package com.norvabex.sspsdk.core.event;

import android.view.View;

import com.norvabex.sspsdk.constant.ClickArea;

/** A click on an ad: where, on what, and the download button's state at that moment. */
public class ClickEvent {
    private final ClickArea clickArea;
    private final View view;
    private final int[] viewRect;
    private int downloadState;
    private CharSequence downloadInfo;
    private String touchCoords;

    private ClickEvent(ClickEventBuilder builder) {
        clickArea = builder.clickArea;
        view = builder.view;
        viewRect = builder.viewRect;
        // With no touch point, touchCoords stays null. With one, it starts as just "rawX,rawY",
        // because nothing comes before it yet.
        if (builder.touchPoint != null) {
            setRawTouchCoords(builder.touchPoint[0], builder.touchPoint[1]);
        }
    }

    public ClickArea getClickArea() {
        return clickArea;
    }

    public View getView() {
        return view;
    }

    public int[] getViewRect() {
        return viewRect;
    }

    public int getDownloadState() {
        return downloadState;
    }

    public void setDownloadState(int state) {
        downloadState = state;
    }

    public CharSequence getDownloadInfo() {
        return downloadInfo;
    }

    public void setDownloadInfo(CharSequence info) {
        downloadInfo = info;
    }

    /** "downX,downY,upX,upY[,rawX,rawY]", null when the touch is not known. */
    public String getTouchCoords() {
        return touchCoords;
    }

    public void setTouchCoords(float downX, float downY, float upX, float upY) {
        // The cast truncates toward zero: 12.9 becomes 12 and -0.5 becomes 0.
        touchCoords = (int) downX + "," + (int) downY + "," + (int) upX + "," + (int) upY;
    }

    public void setRawTouchCoords(int rawX, int rawY) {
        // Adds a comma only when coordinates already exist: "1,2,3,4" plus raw 50,60 gives
        // "1,2,3,4,50,60". A second call appends another pair.
        touchCoords = (touchCoords == null ? "" : touchCoords + ",") + rawX + "," + rawY;
    }

    public static class ClickEventBuilder {
        private ClickArea clickArea;
        private View view;
        private int[] viewRect;
        private int[] touchPoint;

        public ClickEventBuilder setClickArea(ClickArea area) {
            clickArea = area;
            return this;
        }

        public ClickEventBuilder setView(View v) {
            view = v;
            return this;
        }

        /** The clicked view's place on screen: x, y, width, height. */
        public ClickEventBuilder setViewInfo(int[] rect) {
            viewRect = rect;
            return this;
        }

        /**
         * setViewLocation and setPosition both just store the rect through setViewInfo, so
         * whichever is called last wins.
         */
        public ClickEventBuilder setViewLocation(int[] rect) {
            return setViewInfo(rect);
        }

        public ClickEventBuilder setPosition(int[] rect) {
            return setViewInfo(rect);
        }

        public ClickEventBuilder setTouchPoint(int rawX, int rawY) {
            touchPoint = new int[]{rawX, rawY};
            return this;
        }

        public ClickEvent build() {
            return new ClickEvent(this);
        }
    }
}
