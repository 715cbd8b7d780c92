/*
 * Works out whether the system navigation bar takes screen space, is hidden by the app's UI flags,
 * or is replaced by gesture navigation. It also gives the bar's pixel height for layout offsets.
 * Two static fields carry state between calls. hideNavBar, once set true by updateNavBarState, is
 * never set back to false here. navBarVisible is recomputed on every updateNavBarState call.
 * getNavBarOffset combines the showing check, the gesture setting and the height lookup. Several
 * methods cast their Context to Activity, so callers must pass an Activity.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.m4399.operate.provider.ProviderRegistry;

public abstract class NavBarUtils {
    private static boolean hideNavBar;
    public static boolean navBarVisible;

    /**
     * @param context provides the context to get the status of navigation bar.
     * @return the height of navigation bar if visible.
     */
    private static int getNavBarHeight(Activity context) {
        int height = 0;
        boolean hasMenu = hasNavigationBar(context);
        if (hasMenu) {
            // The height comes from the platform's own dimension resource; an id of 0 means the
            // resource is absent, and height stays 0.
            int id =
                    context.getResources()
                            .getIdentifier(
                                    "navigation_bar_height",
                                    "dimen",
                                    "android");
            if (id > 0)
                height = context.getResources().getDimensionPixelSize(id);
        }
        return height;
    }

    /**
     * @param checkVisibility when true, the check whether the navigation bar is showing is skipped.
     * @param context provides the context to get the height of navigation bar.
     * @return the height of navigation bar, return 0 if it is not showing or the gesture
     *     navigation is enabled.
     */
    public static int getNavBarOffset(boolean checkVisibility, Context context) {
        // For example, with checkVisibility false and the bar not showing, the result is 0. With
        // the bar showing but a nonzero gesture setting, it is also 0. Otherwise it is the bar's
        // resource height.
        return (checkVisibility || isNavBarShowing(context))
                ? isGestureNavEnabled(context) ? 0
                : getNavBarHeight((Activity) context) : 0;
    }

    public static boolean isHideNavBar() {
        // The current activity is consulted only while the flag is false; once it is true it is
        // returned without rechecking.
        if (!hideNavBar) {
            updateNavBarState(ProviderRegistry.getInstance().getActivity());
        }
        return hideNavBar;
    }

    private static boolean isNavBarShowing(Context context) {
        // Display.getRealSize, used below, exists only from API 17, so older devices report no
        // bar.
        if (AndroidVersion.sdkInt < 17) return false;

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();

        Activity activity = (Activity) context;
        // Portrait is assumed if either the device config or the activity's requested orientation
        // says so; portrait compares heights, landscape compares widths.
        boolean keypad =
                DeviceInfo.getInstance().getConfig().isPortrait()
                        || activity.getRequestedOrientation()
                                == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        int statusBarHeight = StatusBarHelper.getStatusBarHeight(context);
        final Point point = new Point();
        wm.getDefaultDisplay().getRealSize(point);

        // The bar counts as showing when the real display size exceeds the usable size plus the
        // status bar along that axis. For example, with a real height of 2340, a usable height of
        // 2200 and an 80-pixel status bar, 2340 > 2280, so the bar is showing.
        return keypad ? (point.y > (height + statusBarHeight)) : (point.x > (width + statusBarHeight));
    }

    /**
     * The global setting name is picked from Build.BRAND; an empty or unmatched brand falls back
     * to the same key as the first listed brand.
     */
    private static String getNavBarSettingKey() {
        String brand = Build.BRAND;
        if (TextUtils.isEmpty(brand)) {
            return "navigationbar_is_min";
        } else if (brand.equalsIgnoreCase("HUAWEI")) {
            return "navigationbar_is_min";
        } else if (brand.equalsIgnoreCase("XIAOMI")) {
            return "force_fsg_nav_bar";
        } else if (brand.equalsIgnoreCase("VIVO")) {
            return "navigation_gesture_on";
        } else if (brand.equalsIgnoreCase("OPPO")) {
            return "navigation_gesture_on";
        } else {
            return "navigationbar_is_min";
        }
    }

    public static void updateNavBarState(Activity activity) {
        if (!hideNavBar) {
            Window window = activity.getWindow();
            View decorView = window.getDecorView();
            // Flags from the window attributes and from the decor view are ORed, so the hide flag
            // set in either place counts as hidden.
            hideNavBar =
                    ((window.getAttributes().systemUiVisibility | decorView.getSystemUiVisibility())
                            & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
                            != 0;
        }

        navBarVisible = getNavBarHeight(activity) > 0;
    }

    private static boolean isGestureNavEnabled(Context context) {
        // A missing setting reads as the default 0, which means gesture navigation is off.
        int settingValue = Settings.Global.getInt(context.getContentResolver(), getNavBarSettingKey(), 0);
        return settingValue != 0;
    }

    private static boolean hasNavigationBar(Activity activity) {
        // A nonzero height from StatusBarHelper settles it at once. Otherwise the
        // navigationBarBackground view decides: GONE or INVISIBLE means no bar, and a missing view
        // falls back to the hideNavBar flag.
        if (StatusBarHelper.getNavBarHeight() != 0) return true;

        int id = android.R.id.navigationBarBackground;
        View navigationBarBackground = activity.findViewById(id);
        if (null != navigationBarBackground) {
            int visibility = navigationBarBackground.getVisibility();
            if (visibility == View.GONE || visibility == View.INVISIBLE) {
                return false;
            }
        } else {
            return hideNavBar;
        }
        return true;
    }

}
