/*
 * Turns raw touch events on a DragHost into drags, animated edge snaps, or taps. A down event
 * stops any running snap and resets the gesture state. Moves past the touch slop shift the host by
 * the change since the previous event. An up event after a drag, or after a move held longer than
 * 500 ms, animates the host to the nearest side edge. Any other up event counts as a tap: the
 * handler passes the host an x offset, and the rest of the gesture is ignored until the next down.
 * SnapScroller drives a Scroller by reposting itself on the host each frame.
 */
package cn.m4399.operate.video.record.sus;

import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Scroller;

import cn.m4399.operate.AndroidVersion;
import cn.m4399.operate.DeviceInfo;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.StatusBarHelper;

class DragHandler {
    /**
     * Static, so the constructor of each new handler overwrites it with the slop for its own
     * context.
     */
    private static int touchSlop;

    private final SnapScroller scroller;
    private final DragHost host;

    private long downTime;
    private int downX;
    private int downY;
    private int lastX;
    private int lastY;

    private boolean moved;
    private boolean longPress;
    private boolean consumed;

    DragHandler(DragHost host) {
        this.host = host;
        scroller = new SnapScroller(this.host);

        touchSlop = ViewConfiguration.get(host.getContext()).getScaledTouchSlop();
    }

    private boolean isOutOfBounds() {
        int posX = host.getPosX();
        int posY = host.getPosY();

        // The right bound lets half the host hang past the screen; e.g. screen 1080, width 100
        // allows posX up to 1030. The check reads the position before the current move is applied.
        return posX < 0 || posX > host.getScreenWidth() - host.getWidth() + host.getWidth() / 2
                || posY < 0 || posY > host.getScreenHeight() - host.getHeight();
    }

    /**
     * Do drag on touch move.
     */
    boolean onTouch(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Stop scrolling on touch down
            scroller.stopScroll();

            downX = lastX = (int) event.getRawX();
            downY = lastY = (int) event.getRawY();
            consumed = false;
            downTime = System.currentTimeMillis();
            longPress = false;
            moved = false;
        }

        // Set after a tap, so later events of the same gesture are swallowed until a new down
        // resets it.
        if (consumed) {
            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            long currentTime = System.currentTimeMillis();
            // The hold time is checked only on move events, so a press with no movement never
            // counts as a long press.
            if (currentTime - downTime > 500) {
                longPress = true;
            }

            int x = (int) event.getRawX();
            int y = (int) event.getRawY();
            int dx = x - lastX;
            int dy = y - lastY;
            lastX = x;
            lastY = y;

            // Block for click
            boolean shouldMove = Math.max(Math.abs(x - downX), Math.abs(y - downY)) > touchSlop;
            if (shouldMove) {
                if (!isOutOfBounds()) {
                    host.moveBy(dx, dy);
                    moved = true;
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (longPress || moved) {
                snapToEdge();
            } else {
                String model = AndroidVersion.model;
                // The status bar height is subtracted only in portrait, on non-tablets, with
                // immersive mode on; otherwise it is 0. Two specific device models override this
                // below.
                int statusBarH = !DeviceInfo.getInfo().getConfig().isLandscape()
                        && !DeviceInfo.getInfo().getConfig().isTablet()
                        && StatusBarHelper.isImmersiveEnabled()
                        ? StatusBarHelper.getStatusBarHeight(host.getContext()) : 0;
                if ("vivo Y85A".equals(model)) {
                    statusBarH = StatusBarHelper.getStatusBarHeight(host.getContext());
                }
                if ("SM-G8870".equals(model)) {
                    statusBarH *= 2;
                }
                // Converts the tap to window-local x; e.g. downX 300, posX 250, no status bar
                // gives 50, which the host uses to decide which icon was hit.
                host.snapToEdge(downX - host.getPosX() - statusBarH);

                consumed = true;
            }
        }

        return true;
    }

    /**
     * Snap to the left or right screen edge after the host is added to
     * the window.
     */
    void snapToEdge() {
        scroller.snapToEdge();
    }

    /**
     * Cancel {@link SuspensionWindow} scroller while
     * {@link SuspensionWindow} detached from the window manager.
     */
    void cancelScroll() {
        scroller.cancelSnap();
    }

    /**
     * Animates a snap by running on the host's message queue and moving the host by each frame's
     * change in scroll position.
     */
    private static class SnapScroller implements Runnable {
        private final Scroller scroller;
        private final DragHost host;

        private int lastScrollX;
        private int lastScrollY;

        private boolean snapping;

        SnapScroller(DragHost host) {
            this.scroller = new Scroller(host.getContext(), new AccelerateDecelerateInterpolator());
            this.host = host;
        }

        /**
         * Snap the suspension view to the left or right screen edge
         */
        void snapToEdge() {
            int posX = host.getPosX();

            if (!snapping) {
                snapping = true;
            }

            stopScroll();

            // Only differences between scroll positions move the host, so these start values set
            // the reported coordinates, not the distance travelled; dy is 0, so y never changes.
            final int dstX = ResUtils2.dp(DeviceInfo.getInfo().getConfig().isLandscape() ? 12 : 46);
            final int dstY = ResUtils2.dp(DeviceInfo.getInfo().getConfig().isLandscape() ? 41 : 21);
            if (posX < host.getScreenWidth() / 2) {
                // Left edge
                scroller.startScroll(dstX, dstY, -posX, 0, Math.max((int) (Math.abs(posX) * 1.0f / 800 * 250), 100));
            } else {
                // Right edge
                int dx = host.getScreenWidth() - host.getWidth() - posX;
                // On the right side the host travels until its right edge meets the screen width;
                // e.g. screen 1080, width 100, posX 700 gives dx 280 and 100 ms.
                scroller.startScroll(0, dstY, dx, 0, Math.max((int) (Math.abs(dx) * 1.0f / 800 * 250), 100));
            }

            // The posted run happens on a later loop pass, so setting the last positions right
            // after posting still precedes the first frame.
            host.post(this);
            // Set to the scroller's start before the first frame runs, so the first move is only
            // the change from that start.
            lastScrollX = scroller.getStartX();
            lastScrollY = scroller.getStartY();
        }

        void stopScroll() {
            // Finishing the scroller and dropping the pending callback together ensure no stale
            // frame moves the host after a new gesture starts.
            scroller.forceFinished(true);
            host.removeCallbacks(this);
        }

        void cancelSnap() {
            stopScroll();
            snapping = false;
        }

        @Override
        public void run() {
            // Each frame moves the host by the change since the previous frame and reposts itself
            // until the Scroller reports it is done.
            if (scroller.computeScrollOffset()) {
                int x = scroller.getCurrX();
                int y = scroller.getCurrY();
                host.moveBy(x - lastScrollX, y - lastScrollY);
                host.post(this);
                lastScrollX = x;
                lastScrollY = y;
            } else {
                host.removeCallbacks(this);
            }
        }
    }
}
