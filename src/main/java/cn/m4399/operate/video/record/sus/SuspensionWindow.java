/*
 * A floating view added straight to the WindowManager that implements DragHost so DragHandler can
 * drag it. Each touch first notifies the listener, then goes to the handler. Moves update the
 * stored position and layout params, but the window layout is pushed only when the params' x or y
 * changed. Taps go to handleTap, and the resulting code and message are forwarded to the listener.
 * attach adds the view once and snaps it to an edge on every call; detach stops the snap and
 * removes the view.
 */
package cn.m4399.operate.video.record.sus;

import android.content.Context;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.WindowManager;

import app.display.ScreenMetrics;
import cn.m4399.operate.Callback;
import cn.m4399.operate.WindowParams;
import cn.m4399.operate.result.ApiResult;

/**
 * A touchable view that will be added to the window manager.
 */
class SuspensionWindow extends SuspensionView implements DragHost {

    private final DragHandler touchHandler;
    private final WindowManager.LayoutParams layoutParams;
    private final WindowManager windowManager;
    private SuspensionListener listener;

    /**
     * The suspension view's position in the host screen.
     */
    private int posX;
    private int posY;

    /**
     * Read once from the usable screen size at construction; stays 0 if no window manager was
     * found.
     */
    private int screenWidth;
    private int screenHeight;

    private int lastLayoutX;
    private int lastLayoutY;

    /**
     * Whether the host is added to the {@link WindowManager} or not.
     */
    private boolean attached;

    @Override
    public int getScreenHeight() {
        return screenHeight;
    }

    @Override
    public void snapToEdge(final int width) {
        handleTap(width, new Callback() {
            @Override
            public void onResult(ApiResult data) {
                if (listener != null) {
                    listener.onAction(data.getCode(), data.getMessage());
                }
            }
        });
    }

    @Override
    public void moveBy(int offsetX, int offsetY) {
        // Snap frames still running after detach are ignored here, so they never reach the window
        // manager.
        if (!attached) {
            return;
        }

        posX += offsetX;
        posY += offsetY;

        updatePosition(posX, posY);

        // Skips the window manager call when the layout position did not change.
        if (lastLayoutX != layoutParams.x || lastLayoutY != layoutParams.y) {
            lastLayoutX = layoutParams.x;
            lastLayoutY = layoutParams.y;
            try {
                windowManager.updateViewLayout(SuspensionWindow.this, layoutParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    SuspensionWindow(Context context, SuspensionState state, boolean isRecordAction) {
        super(context, state, isRecordAction);

        // Initialize layout params and window manager for suspension.
        touchHandler = new DragHandler(this);
        layoutParams = WindowParams.create();

        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Without a window manager the constructor stops early, leaving the screen size at 0 and
        // neither rotation nor timer started.
        if (this.windowManager == null) {
            return;
        }
        Pair<Integer, Integer> usableSize = ScreenMetrics.getUsableSize(context);
        this.screenWidth = usableSize.first;
        this.screenHeight = usableSize.second;

        // A record action starts the rotation right away; otherwise the timer runs.
        if (isRecordAction) {
            startRotation();
        } else {
            startTimer();
        }

    }

    /**
     * Update layout params while position changed.
     */
    private void updatePosition(int x, int y) {
        WindowManager.LayoutParams layoutParams = this.layoutParams;
        posX = x;
        layoutParams.x = posX;
        posY = y;
        layoutParams.y = posY;

        // The clamp runs after layoutParams.y is set, so only posY is bounded; e.g. y = -5 puts -5
        // in the params and 0 in posY, which later moves and bounds checks read.
        if (posY < 0) {
            posY = 0;
        } else if (posY > screenHeight - getHeight()) {
            posY = screenHeight - getHeight();
        }
    }

    @Override
    public int getPosX() {
        return posX;
    }

    @Override
    public int getPosY() {
        return posY;
    }

    @Override
    public int getScreenWidth() {
        return screenWidth;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The listener hears every touch before the drag handler sees it.
        listener.onTouched();

        return touchHandler.onTouch(event);
    }

    void setListener(SuspensionListener listener) {
        this.listener = listener;
    }

    /**
     * Add to the {@link WindowManager} and snap to the edge.
     */
    void attach() {
        if (!attached) {
            // The flag guards addView, so repeated attach calls add the view only once.
            attached = true;
            windowManager.addView(this, layoutParams);
        }

        // The snap runs on every attach call, including when the view was already attached.
        touchHandler.snapToEdge();
    }

    /**
     * Remove from the {@link WindowManager}.
     */
    void detach() {
        if (attached) {
            // The snap is cancelled first so no queued frame runs against a removed view.
            touchHandler.cancelScroll();

            attached = false;
            try {
                windowManager.removeViewImmediate(this);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    boolean isAttached() {
        return attached;
    }

    public interface SuspensionListener {
        // Suspension is touched.
        void onTouched();

        // Action based on which icon has been clicked.
        void onAction(int state, String data);
    }
}
