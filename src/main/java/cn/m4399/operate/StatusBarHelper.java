/*
 * Lays out SDK windows around the status bar and a display notch. It caches the status bar height
 * from system resources and keeps a NotchDetector only on Android 9 and later. It also stores a
 * navigation bar height that fetchNavBarHeight gets through that detector. shouldApply allows the
 * notch work in two cases: setForced(true) together with NotchDetector.hasNotch, or a detector
 * together with the config's isCompatNotch flag. applyToActivity and applyToDialog act only in
 * portrait, pushing the SDK's navigation bar, or else the web view parent and its error view,
 * below the status bar.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.result.ApiResult;

public class StatusBarHelper {

    /**
     * Cache for the height, where 0 means not read yet, so a real height of 0 is read again on
     * every call.
     */
    private static int statusBarHeight = 0;
    /**
     * Stays 0 until a successful query in fetchNavBarHeight stores the detector's result.
     */
    private static int navBarHeight = 0;
    private static boolean forceEnabled = false;

    /**
     * Null below API 28, so every direct use checks for null or goes through shouldApply.
     */
    private static final NotchDetector immersiveHelper = createHelper();

    public static int getStatusBarHeight(Context context) {
        if (statusBarHeight != 0) {
            return statusBarHeight;
        }

        Resources resources = context.getResources();
        // getIdentifier returns 0 when the dimen is missing, and getDimensionPixelSize then throws
        // Resources.NotFoundException.
        int statusBarResourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        statusBarHeight = resources.getDimensionPixelSize(statusBarResourceId);

        return statusBarHeight;
    }

    public static void applyToActivity(Activity activity) {
        if (DialogWindowUtils.isPortrait(activity)) {
            applyToWindow(activity.getWindow());
        }
    }

    /**
     * Without a detector, the callback still gets a failure whose data is 0, so callers always
     * hear back.
     */
    private void queryNavBar(Activity activity, Callback callback) {
        if (immersiveHelper != null) {
            immersiveHelper.detectNotch(activity, callback, true);
        } else {
            callback.onResult(new ApiResult(ApiResult.FAILURE_CODE, 0));
        }
    }

    public static void applyToDialog(Dialog dialog) {
        // The check uses the dialog's owner activity, which stays null unless it was set on the
        // dialog.
        if (DialogWindowUtils.isPortrait(dialog.getOwnerActivity())) {
            applyToWindow(dialog.getWindow());
        }
    }

    /**
     * The result depends on the view's parent layout type. Linear and Relative parents get a top
     * margin equal to the status bar height, and the other margins are set to 0. A Frame parent
     * instead grows the view: if dpToPx(56) is 168 and the status bar is 72, the height becomes
     * 240 and the top padding 72, with the other paddings zeroed. Any other parent type is left
     * unchanged.
     */
    private static void applyTopMargin(View view, Window window) {

        if (view.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            //LinearLayout
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
            params.setMargins(0, getStatusBarHeight(window.getContext()), 0, 0);
            view.setLayoutParams(params);
        } else if (view.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            //FrameLayout
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
            params.height = ResUtils2.dpToPx(56.0F) + getStatusBarHeight(window.getContext());
            view.setLayoutParams(params);
            view.setPadding(0, getStatusBarHeight(window.getContext()), 0, 0);
        } else if (view.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            //RelativeLayout
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view
                    .getLayoutParams();
            params.setMargins(0, getStatusBarHeight(window.getContext()), 0, 0);
            view.setLayoutParams(params);
        } else {
            return;
        }
    }

    private static void applyToWindow(Window window) {

        // Work goes ahead only in two cases: forced with a notch, or shouldApply with a known
        // navigation bar height. With forceEnabled false and navBarHeight still 0, nothing is
        // moved.
        if (!(forceEnabled && NotchDetector.hasNotch)
                && !(shouldApply() && (navBarHeight != 0))
                ) {
            return;
        }

        View content = window.findViewById(android.R.id.content);
        View navigationBar = content.findViewById(ResUtils2.getId("m4399_navigation_bar"));
        final int stubWebErrorId = ResUtils2.getId("m4399_webview_stub_error_view");
        int stubWebParentId = ResUtils2.getId("m4399_webview_parent");
        View netErrorWebPage = content.findViewById(stubWebErrorId);
        View webParentView = content.findViewById(stubWebParentId);

        // The SDK navigation bar takes priority. Only when it is absent are the web view parent
        // and the error page each adjusted, whichever of them exist.
        if (navigationBar != null) {
            applyTopMargin(navigationBar, window);
        } else {
            if (webParentView != null) {
                applyTopMargin(webParentView, window);
            }

            if (netErrorWebPage != null) {
                applyTopMargin(netErrorWebPage, window);
            }
        }
    }

    /**
     * Adds the detector's notch padding to lp, only when shouldApply allows it.
     */
    public static void applyLayoutParams(WindowManager.LayoutParams lp) {
        if (shouldApply()) {
            immersiveHelper.applyNotchPadding(lp);
        }
    }

    private static boolean isPieOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    /**
     * Runs detection with no callback and false as the third argument, so no height is stored.
     */
    private void updateNavBar(Activity activity) {
        if (null != immersiveHelper) {
            immersiveHelper.detectNotch(activity, null, false);
        }
    }

    public static void setForced(boolean forced) {
        forceEnabled = forced;
    }

    /**
     * Reflects only the detector's notch flag and ignores forceEnabled.
     */
    public static boolean isImmersiveEnabled() {
        return NotchDetector.hasNotch;
    }

    public static void enterImmersive(Activity activity) {
        if (shouldApply()) {
            immersiveHelper.applyFullscreen(activity);
        }
    }

    private static NotchDetector createHelper() {
        if (isPieOrLater()) {
            return new NotchDetector();
        } else {
            return null;
        }
    }

    private static boolean shouldApply() {
        // Either forced with a detected notch, or a detector exists and checkLogin, which reads
        // the config's isCompatNotch, is true.
        return (forceEnabled && NotchDetector.hasNotch
                || (immersiveHelper != null && checkLogin()));
    }

    public static int getNavBarHeight() {
        return navBarHeight;
    }

    private static boolean checkLogin() {
        return DeviceInfo.getInstance().getConfig().isCompatNotch();
    }

    /**
     * Does nothing without a live registered activity. With compat notch on, the queried height is
     * cast from the result's data to Integer and kept only on success. With it off, detection runs
     * with no callback. The navigation bar state is updated in both cases.
     */
    public void fetchNavBarHeight() {
        final Activity activity = ProviderRegistry.getInstance().getActivity();
        if (!AppUtils.isActivityAlive(activity)) {
            return;
        }

        if (checkLogin()) {
            queryNavBar(activity, new Callback() {
                @Override
                public void onResult(ApiResult result) {
                    if (result.isSuccess()) {
                        navBarHeight = (Integer) result.getData();
                    }
                }
            });
        } else {
            updateNavBar(activity);
        }

        // 设置 NavigationBar 状态
        NavBarUtils.updateNavBarState(activity);
    }
}
