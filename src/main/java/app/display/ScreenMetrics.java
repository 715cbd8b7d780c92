/*
 * Works out the width and height a dialog can use, starting from the default display size and
 * adjusting for the status bar, the navigation bar and tall screens. On API 28 and up it compares
 * the display's real size with the reported size to decide whether a navigation bar is showing. It
 * then either bases the size on the real size less the status bar, or subtracts the navigation-bar
 * offset. Below API 28 it adjusts only for screens whose long-to-short ratio is at least 1.97, and
 * for one brand whose navigation bar is hidden.
 */
package app.display;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.Pair;
import android.view.Display;
import android.view.WindowManager;

import cn.m4399.operate.NavBarUtils;
import cn.m4399.operate.DeviceInfo;
import cn.m4399.operate.StatusBarHelper;
import cn.m4399.operate.AndroidVersion;

/**
 * 不同机型中的屏幕相关
 */

public abstract class ScreenMetrics {

    /**
     * 不同机型中被 Dialog 可用的高和宽，减去了 StatusBar 和 NavBar
     * 对异形屏机型需要重新适配。
     */
    public static Pair getUsableSize(Context context) {
        WindowManager windowManager =
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int width = windowManager.getDefaultDisplay().getWidth();
        int height = windowManager.getDefaultDisplay().getHeight();

        boolean isPortrait = DeviceInfo.getInstance().getConfig().isPortrait();
        int statusBarHeight = StatusBarHelper.getStatusBarHeight(context);
        boolean isNeedHideNavigationBar = NavBarUtils.isHideNavBar();
        String manufacturer = Build.BRAND;
        if (AndroidVersion.sdkInt >= 28) {
            Point point = new Point();
            // 当key-menu显式时，虚拟键盘高度包含在内。
            windowManager.getDefaultDisplay().getRealSize(point);
            // Worked example: portrait, real height 2340, reported height 2200, status bar 80;
            // 2340 > 2280, so the extra 60 pixels count as a visible navigation bar.
            boolean isNavBarVisible = isPortrait
                    ? point.y > height + statusBarHeight
                    : point.x > width + statusBarHeight;

            // ZTE 机型以 NavBarUtils 的结果为准
            if (isNavBarVisible && "ZTE".equals(manufacturer)) {
                isNavBarVisible = NavBarUtils.navBarVisible;
            }

            // In any of these three cases the reported size is not used and the real size becomes
            // the base.
            if (StatusBarHelper.getNavBarHeight() != 0
                || (isNavBarVisible && isNeedHideNavigationBar)
                || (!isNavBarVisible && "ZTE".equals(manufacturer))) {
                height = point.y;
                width = point.x;

                // When no navigation-bar height is known, the status bar comes off the real size
                // along the long side, except for the two brands excluded here.
                if (StatusBarHelper.getNavBarHeight() == 0
                        && !"blackshark".equals(manufacturer)
                        && !"HONOR".equals(manufacturer)) {
                    if (isPortrait) {
                        height -= statusBarHeight;
                    } else {
                        width -= statusBarHeight;
                    }
                }
            }

            // A navigation bar that is measured, showing and not meant to be hidden is taken off
            // the height in portrait and off the width in landscape.
            if (StatusBarHelper.getNavBarHeight() != 0
                    && isNavBarVisible
                    && !isNeedHideNavigationBar) {
                int navHeight =
                        NavBarUtils.getNavBarOffset(true, context);
                if (isPortrait) {
                    height -= navHeight;
                } else {
                    width -= navHeight;
                }
            }
        }

        if (AndroidVersion.sdkInt < 28) {
            // On a tall screen the status bar is removed and, when the navigation bar is to be
            // hidden, its offset is given back.
            if (isTallScreen(context)) {
                if (isPortrait) {
                    height -= statusBarHeight;
                    height += isNeedHideNavigationBar
                            ? NavBarUtils.getNavBarOffset(true, context) : 0;
                } else {
                    width -= statusBarHeight;
                    width += isNeedHideNavigationBar
                            ? NavBarUtils.getNavBarOffset(true, context) : 0;
                }
            } else if ("ZTE".equals(manufacturer)) {
                // 只对中兴系统做不同适配
                // Key-menu 隐藏时，加上两倍状态栏高度
                if (!NavBarUtils.navBarVisible) {
                    if (isPortrait) {
                        height += 2 * statusBarHeight;
                    } else {
                        width += 2 * statusBarHeight;
                    }
                }
            }
        }

        // The Pair holds width first, then height, both as boxed ints in pixels.
        return new Pair(width, height);
    }

    /**
     * 高屏幕检测，如果某个设备的实际屏幕可用高度与宽度符合这里的比例，则视为高屏幕
     *
     * @param context 上下文
     * @return true：高屏幕
     */
    private static boolean isTallScreen(Context context) {
        WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // With no window manager the screen can't be measured, so it is treated as not tall.
        if (mWindowManager == null) {
            return false;
        }

        Display display = mWindowManager.getDefaultDisplay();
        Point mPoint = new Point();
        display.getRealSize(mPoint);

        float screenWidth;
        float screenHeight;
        float ratio;
        // The sides are ordered so the ratio is always long over short whatever the rotation;
        // 1080x2160 gives 2.0 and counts as tall, 1080x1920 gives about 1.78 and does not.
        if (mPoint.x < mPoint.y) {
            screenWidth = mPoint.x;
            screenHeight = mPoint.y;
        } else {
            screenWidth = mPoint.y;
            screenHeight = mPoint.x;
        }

        ratio = screenHeight / screenWidth;

        return ratio >= 1.97f;
    }
}
