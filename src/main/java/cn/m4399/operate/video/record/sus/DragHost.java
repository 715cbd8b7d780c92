/*
 * Operations DragHandler needs from a draggable window: frame posting, moving by offsets, position
 * and size queries, and tap handling.
 */
package cn.m4399.operate.video.record.sus;

import android.content.Context;

interface DragHost {
    Context getContext();

    boolean post(Runnable runnable);

    boolean removeCallbacks(Runnable runnable);

    void snapToEdge(int width);

    void moveBy(int offsetX, int offsetY);

    int getPosX();

    int getPosY();

    int getWidth();

    int getHeight();

    int getScreenHeight();

    int getScreenWidth();
}
