/*
 * Sizes and places a panel that is shown either as a dialog or as an activity window, and closes
 * it through broadcasts. Screen width and height are cached in static fields. getWindowDimension
 * and getDimension turn them into pixel sizes by tag, and the layout and style methods write those
 * sizes into window attributes and view layout params. Closing works by sending one of two actions
 * built from the game key; registerCloseReceiver listens on the application and finishes the
 * activity or cancels the dialog. The cutout size is measured once from the decor view's insets
 * and cached, and measureNotch hands it to setupDialogWindow and applyNotchStyle through
 * callbacks. Both dimension methods read and overwrite the same cache, so setNeedsRefresh(true)
 * must come before a getWindowDimension call that should see a new screen size.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.DeviceInfo;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.Callback;
import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.result.ApiResult;

import java.util.List;

public abstract class WindowHelper {

    /**
     * Cached screen size in pixels, shared by both dimension methods. It is zero until first read,
     * and a new reading replaces it only when it differs by more than 50 dp, so small changes such
     * as a bar appearing or hiding keep the old value.
     */
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Set through setNeedsRefresh. When true, the next getWindowDimension re-reads the screen size
     * and then clears it.
     */
    private static boolean needsRefresh;
    /**
     * Time of the last ACTION_DOWN on either parent view wired in layoutDialogViews. Both touch
     * listeners share it, so each ACTION_UP is timed against the latest down on either view.
     */
    private static long touchDownTime;
    /**
     * Both action names end with the game key, so a receiver only matches close broadcasts sent
     * for the same key. They are built once when the class loads, which requires DeviceInfo to
     * have its config by then.
     */
    private static final String closeUserCenterAction =
            "new.handler.close.user.center" + DeviceInfo.getInstance().getConfig().getGameKey();
    private static final String closeViceAction =
            "new.handler.close.vice" + DeviceInfo.getInstance().getConfig().getGameKey();

    /**
     * Cutout size in pixels written by measureNotch. Zero means it has not been measured or no
     * cutout was found, and in both cases measureNotch tries again on its next call.
     */
    private static int notchSize = 0;

    /**
     * Rotation of the default display, one of Surface.ROTATION_0 through ROTATION_270, read
     * through the application context.
     */
    private static int getRotation() {
        return ((WindowManager) AppContext.getContext()
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
    }

    /**
     * Returns a pixel size for dimenTag, and the window argument is not read. The screen size is
     * re-read only when nothing is cached yet, when the provider config reports a change, or when
     * needsRefresh is set. Otherwise the cached values are used as they are. Landscape reserves
     * left = 11/32 of the width and right = 1/4 of the width minus 16 dp; portrait sets both to 0.
     * An unknown tag returns 0.
     */
    public static int getWindowDimension(Window window, String dimenTag) {
        boolean portrait = ProviderRegistry.getInstance().getConfig().isPortrait();

        // init screen width and height
        if (screenWidth == 0 || ProviderRegistry.getInstance().getConfig().hasChanged() || needsRefresh) {
            int w = ResUtils2.getScreenWidth();
            // ignore small size changes
            if (Math.abs(w - screenWidth) > ResUtils2.dip2px(50))
                screenWidth = w;
            int h = ResUtils2.getScreenHeight();
            // In portrait the height is raised to at least the screen width, so a reading taken
            // while the device is still landscape still gives a tall panel.
            if (portrait && h < ResUtils2.getScreenWidth())
                h = ResUtils2.getScreenWidth();
            if (Math.abs(h - screenHeight) > ResUtils2.dip2px(50))
                screenHeight = h;
            needsRefresh = false;
        }

        // When both configs say portrait and the cached width is larger than the height, the two
        // fields are swapped so the width becomes the short side. This changes the shared cache,
        // not a local copy.
        if (DeviceInfo.getInstance().getConfig().isPortrait() && portrait) {
            int tmp = screenWidth;
            if (screenWidth > screenHeight) {
                screenWidth = screenHeight;
                screenHeight = tmp;
            }
        }

        // Landscape example at density 3, where 16 dp is 48 px. A screenWidth of 1920 gives left
        // 660 and right 480 − 48 = 432. From these, "width" is 1488, "viceWidth" is 1920 − 660 −
        // 432 = 828, and "mainRight" is 1920 − 660 − 48 = 1212.
        int left = portrait ? 0 : screenWidth * 11 / 32;
        int right = portrait ? 0 : screenWidth / 4 - ResUtils2.dip2px(16);

        switch (dimenTag) {
            case "width":
                return screenWidth - right;
            case "height":
                // Height tags are fractions of the screen height. For a screenHeight of 2400,
                // "height" is 2400 × 13 / 16 = 1950 and "heightPadding" is 450 − 60 = 390 at
                // density 3.
                return screenHeight * 13 / 16;
            case "viceWidth":
                return screenWidth - left - right;
            case "left":
                return left;
            case "right":
                return right;
            case "mainRight":
                return portrait ? 0 : screenWidth - left - ResUtils2.dip2px(16);
            case "heightPadding":
                return screenHeight * 3 / 16 - ResUtils2.dip2px(20);
        }
        return 0;
    }

    /**
     * Same tags and formulas as getWindowDimension, with two differences: the screen size is
     * re-read on every call rather than only on refresh, and the orientation comes from the caller
     * rather than the provider config. It still writes the shared cache fields, and the 50 dp
     * threshold still applies.
     */
    public static int getDimension(boolean portrait, String name) {
        int w = ResUtils2.getScreenWidth();
        if (Math.abs(w - screenWidth) > ResUtils2.dip2px(50)) {
            screenWidth = w;
        }
        int h = ResUtils2.getScreenHeight();
        if (portrait && h < ResUtils2.getScreenWidth()) {
            h = ResUtils2.getScreenWidth();
        }
        if (Math.abs(h - screenHeight) > ResUtils2.dip2px(50)) {
            screenHeight = h;
        }

        if (DeviceInfo.getInstance().getConfig().isPortrait() && portrait) {
            int tmp = screenWidth;
            if (screenWidth > screenHeight) {
                screenWidth = screenHeight;
                screenHeight = tmp;
            }
        }

        int left = portrait ? 0 : screenWidth * 11 / 32;
        int right = portrait ? 0 : screenWidth / 4 - ResUtils2.dip2px(16);

        switch (name) {
            case "width":
                return screenWidth - right;
            case "height":
                return screenHeight * 13 / 16;
            case "viceWidth":
                return screenWidth - left - right;
            case "left":
                return left;
            case "right":
                return right;
            case "mainRight":
                return portrait ? 0 : screenWidth - left - ResUtils2.dip2px(16);
            case "heightPadding":
                return screenHeight * 3 / 16 - ResUtils2.dip2px(20);
        }
        return 0;
    }

    /**
     * Registers on the application, not on the activity, so the receiver must later be removed
     * through unregisterCloseReceiver, which also uses the application. On a matching broadcast it
     * finishes the activity when dialog is null and otherwise cancels the dialog. Any throwable
     * from that step is printed and not rethrown.
     */
    public static BroadcastReceiver registerCloseReceiver(final Activity activity,
            final Dialog dialog,
            String type) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    if (dialog == null) {
                        activity.finish();
                    } else {
                        dialog.cancel();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        };
        activity.getApplication()
                .registerReceiver(
                        receiver,
                        buildCloseFilter(type)
                );
        return receiver;
    }

    /**
     * "userCenter" and "vice" each add exactly one action. Any other type yields a filter with no
     * actions, which matches no broadcast.
     */
    public static IntentFilter buildCloseFilter(String type) {
        IntentFilter filter = new IntentFilter();
        switch (type) {
            case "userCenter":
                filter.addAction(closeUserCenterAction);
                break;
            case "vice":
                filter.addAction(closeViceAction);
                break;
        }
        return filter;
    }

    /**
     * Sends both close actions, so receivers registered for either type close together. The
     * activity must be non-null because it sends the broadcasts.
     */
    public static void closeUserCenter(Activity activity) {
        sendCloseUserCenter(activity);
        sendCloseVice(activity);
    }

    /**
     * A null activity or receiver is ignored. An exception from unregistering, such as for a
     * receiver that is not registered, is printed instead of being thrown.
     */
    public static void unregisterCloseReceiver(Activity activity, BroadcastReceiver receiver) {
        if (activity == null || receiver == null) {
            return;
        }
        try {
            activity.getApplication().unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Display callbacks are delivered on a Handler bound to the calling thread's Looper, so this
     * must be called from a thread that has one, such as the main thread.
     */
    public static void registerDisplayListener(Activity activity, DisplayChangeListener listener) {
        DisplayManager manager = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
        manager.registerDisplayListener(listener, new Handler());
    }

    /**
     * Gives the real container and the placeholder container the same size. In portrait that is
     * full width and "height" plus 20 dp; in landscape it is "left" plus 16 dp wide (660 + 48 =
     * 708 in the example above) and full height. It returns early if either container or its
     * params is missing. Both containers must sit in a RelativeLayout, since their params are cast
     * to that type.
     */
    public static void layoutDialogViews(final Dialog dialog) {
        View containerView = dialog.findViewById(ResUtils2.getId("m4399_ope_id_container"));
        View ivClose = dialog.findViewById(ResUtils2.getId("m4399_ope_id_iv_close"));
        View placeholderContainer = dialog
                .findViewById(ResUtils2.getId("m4399_ope_id_placeholder_container"));
        View placeholderClose = dialog
                .findViewById(ResUtils2.getId("m4399_ope_id_iv_placeholder_close"));

        boolean portrait = ProviderRegistry.getInstance().getConfig().isPortrait();

        Window window = dialog.getWindow();

        if (containerView == null || placeholderContainer == null) {
            return;
        }

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) containerView
                .getLayoutParams();
        if (params == null) {
            return;
        }

        params.width = portrait ? ViewGroup.LayoutParams.MATCH_PARENT
                : getWindowDimension(window, "left") + ResUtils2.dip2px(16);
        params.height = portrait ? getWindowDimension(window, "height") + ResUtils2.dip2px(20)
                : ViewGroup.LayoutParams.MATCH_PARENT;
        containerView.setLayoutParams(params);

        params = (RelativeLayout.LayoutParams) placeholderContainer.getLayoutParams();
        if (params == null) {
            return;
        }
        params.width = portrait ? ViewGroup.LayoutParams.MATCH_PARENT
                : getWindowDimension(window, "left") + ResUtils2.dip2px(16);
        params.height = portrait ? getWindowDimension(window, "height") + ResUtils2.dip2px(20)
                : ViewGroup.LayoutParams.MATCH_PARENT;
        placeholderContainer.setLayoutParams(params);

        // A press shorter than 200 ms on either parent view counts as a tap and closes the panel.
        // Returning false leaves the event to the view's own touch handling.
        dialog.findViewById(ResUtils2.getId("m4399_ope_id_parent")).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchDownTime = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_UP:
                        if (System.currentTimeMillis() - touchDownTime < 200) {
                            closeUserCenter(dialog.getOwnerActivity());
                        }
                        break;
                }
                return false;
            }
        });
        dialog.findViewById(ResUtils2.getId("m4399_ope_id_placeholder_parent")).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchDownTime = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_UP:
                        if (System.currentTimeMillis() - touchDownTime < 200) {
                            closeUserCenter(dialog.getOwnerActivity());
                        }
                        break;
                }
                return false;
            }
        });
        // One params object is shared by both close views, so changing it later resizes both. They
        // get 64 × 20 dp in portrait and 16 × 48 dp in landscape.
        ViewGroup.LayoutParams layoutParams = placeholderClose.getLayoutParams();
        layoutParams.width = ResUtils2.dip2px(portrait ? 64 : 16);
        layoutParams.height = ResUtils2.dip2px(portrait ? 20 : 48);
        ivClose.setLayoutParams(layoutParams);
        placeholderClose.setLayoutParams(layoutParams);
    }

    /**
     * A progress above 99 means loading is done: the placeholder container is removed from layout
     * and the real close button is shown. Below that, the close button is INVISIBLE, so it keeps
     * its space while hidden.
     */
    public static void updateCloseVisibility(Dialog dialog, int requestProgress) {
        View placeholderContainer = dialog.findViewById(ResUtils2.getId("m4399_ope_id_placeholder_container"));
        if (placeholderContainer != null) {
            placeholderContainer.setVisibility(requestProgress > 99 ? View.GONE : View.VISIBLE);
        }
        View ivClose = dialog.findViewById(ResUtils2.getId("m4399_ope_id_iv_close"));
        if (ivClose != null) {
            ivClose.setVisibility(requestProgress > 99 ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Treats the screen as portrait if either config says so, and anchors the window to the bottom
     * in portrait or to the left in landscape. Sizes come from getDimension, which re-reads the
     * screen on every call. The divider lines are always hidden, but the rest stops if either
     * close view is missing. revoke sets the close views' alpha to 1, or to 0, which leaves them
     * invisible but still clickable.
     */
    public static void applyDialogStyle(final Dialog dialog, boolean revoke) {
        Window window = dialog.getWindow();
        if (window != null) {
            final WindowManager.LayoutParams attributes = window.getAttributes();

            final boolean portrait = DeviceInfo.getInstance().getConfig().isPortrait()
                    || ProviderRegistry.getInstance().getConfig().isPortrait();

            attributes.gravity = portrait ? Gravity.BOTTOM : Gravity.LEFT;

            final View ivClose = dialog.findViewById(ResUtils2.getId("m4399_ope_id_iv_close"));
            final View placeholderClose = dialog
                    .findViewById(ResUtils2.getId("m4399_ope_id_iv_placeholder_close"));

            View viewLine = dialog.findViewById(ResUtils2.getId("m4399_ope_id_line"));
            if (viewLine != null) {
                viewLine.setVisibility(View.GONE);
            }
            viewLine = dialog.findViewById(ResUtils2.getId("m4399_ope_id_placeholder_line"));
            if (viewLine != null) {
                viewLine.setVisibility(View.GONE);
            }

            if (ivClose == null || placeholderClose == null) {
                return;
            }

            // Both close views scroll their content half a dp along the x axis.
            ivClose.scrollTo(ResUtils2.dip2px(0.5f), 0);
            placeholderClose.scrollTo(ResUtils2.dip2px(0.5f), 0);

            // The landscape width is "viceWidth" plus half a dp on API 26 and up. The portrait
            // height is "height" plus 20 dp, measured as portrait.
            attributes.width = portrait ? ViewGroup.LayoutParams.MATCH_PARENT
                    : (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? ResUtils2.dip2px(0.5f) : 0)
                    + getDimension(false, "viceWidth");
            attributes.height = portrait ? getDimension(true, "height") + ResUtils2.dip2px(20)
                    : ViewGroup.LayoutParams.MATCH_PARENT;
            // Errors from setAttributes are swallowed, so the close views are still sized and
            // wired afterwards.
            try {
                window.setAttributes(attributes);
            } catch (Exception e) {
            }

            ViewGroup.LayoutParams layoutParams = placeholderClose.getLayoutParams();
            layoutParams.width = ResUtils2.dip2px(portrait ? 64 : 16);
            layoutParams.height = ResUtils2.dip2px(portrait ? 20 : 48);
            ivClose.setLayoutParams(layoutParams);
            placeholderClose.setLayoutParams(layoutParams);
            ivClose.setAlpha(revoke ? 1 : 0);
            placeholderClose.setAlpha(revoke ? 1 : 0);

            ivClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeUserCenter(dialog.getOwnerActivity());
                }
            });
            // A click on the container itself closes the panel too, not only the close icons.
            dialog.findViewById(ResUtils2.getId("m4399_ope_id_container")).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeUserCenter(dialog.getOwnerActivity());
                }
            });
            placeholderClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeUserCenter(dialog.getOwnerActivity());
                }
            });
        }
    }

    /**
     * Like applyDialogStyle, but orientation comes only from the provider config and sizes come
     * from getWindowDimension. Window size and offset are applied inside the measureNotch
     * callback, while close-view sizing, alpha and click listeners are applied right after
     * measureNotch returns.
     */
    public static void setupDialogWindow(final Dialog dialog,
            boolean notch,
            boolean revoke) {
        Window window = dialog.getWindow();

        if (window != null) {
            final WindowManager.LayoutParams attributes = window.getAttributes();

            final boolean portrait = ProviderRegistry.getInstance().getConfig().isPortrait();

            attributes.gravity = portrait ? Gravity.BOTTOM : Gravity.LEFT;

            final View ivClose = dialog.findViewById(ResUtils2.getId("m4399_ope_id_iv_close"));
            final View placeholderClose = dialog.findViewById(ResUtils2.getId("m4399_ope_id_iv_placeholder_close"));

            measureNotch(window, new Callback() {
                @Override
                public void onResult(ApiResult result) {
                    // The window is shifted by the notch size only in landscape at ROTATION_90.
                    // The result data is then read as an Integer holding that size.
                    int offsetX = 0;
                    int orientation = getRotation();
                    if (orientation == Surface.ROTATION_90 && !portrait) {
                        offsetX = (Integer) result.getData();
                    }

                    // With notch true, touches outside the window go to windows behind it and are
                    // reported as outside touches, and x becomes the notch offset plus "left".
                    // Otherwise the divider lines are hidden and the close icons are shifted, and
                    // the callback returns without applying any attributes when either close view
                    // is missing.
                    if (notch) {
                        window.setFlags(
                                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        );
                        window.setFlags(
                                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        );
                        attributes.x = offsetX + getWindowDimension(window, "left");
                    } else {
                        View viewLine = dialog.findViewById(ResUtils2.getId("m4399_ope_id_line"));
                        if (viewLine != null) {
                            viewLine.setVisibility(View.GONE);
                        }
                        viewLine = dialog.findViewById(ResUtils2.getId("m4399_ope_id_placeholder_line"));
                        if (viewLine != null) {
                            viewLine.setVisibility(View.GONE);
                        }

                        if (ivClose == null || placeholderClose == null) {
                            return;
                        }

                        ivClose.scrollTo(ResUtils2.dip2px(0.5f), 0);
                        placeholderClose.scrollTo(ResUtils2.dip2px(0.5f), 0);
                    }

                    attributes.width = portrait ? ViewGroup.LayoutParams.MATCH_PARENT
                            : (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? ResUtils2.dip2px(0.5f) : 0)
                            + getWindowDimension(window, "viceWidth");
                    attributes.height = portrait ? getWindowDimension(window, "height") + ResUtils2.dip2px(20)
                            : ViewGroup.LayoutParams.MATCH_PARENT;
                    try {
                        window.setAttributes(attributes);
                    } catch (Exception e) {
                    }
                }
            });

            // These steps run as soon as measureNotch returns, which can be before its posted
            // measurement has run.
            if (ivClose == null || placeholderClose == null) {
                return;
            }

            ViewGroup.LayoutParams layoutParams = placeholderClose.getLayoutParams();
            layoutParams.width = ResUtils2.dip2px(portrait ? 64 : 16);
            layoutParams.height = ResUtils2.dip2px(portrait ? 20 : 48);
            ivClose.setLayoutParams(layoutParams);
            placeholderClose.setLayoutParams(layoutParams);
            ivClose.setAlpha(revoke ? 1 : 0);
            placeholderClose.setAlpha(revoke ? 1 : 0);

            ivClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeUserCenter(dialog.getOwnerActivity());
                }
            });
            dialog.findViewById(ResUtils2.getId("m4399_ope_id_container")).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeUserCenter(dialog.getOwnerActivity());
                }
            });
            placeholderClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeUserCenter(dialog.getOwnerActivity());
                }
            });
        }
    }

    /**
     * In landscape the window draws the navigation bar background itself, with colour 0, which
     * makes the bar fully transparent. On API 29 and up, the system's contrast scrims are turned
     * off for both the status and navigation bars.
     */
    public static void applyBarsTransparency(Window window) {
        if (window == null) {
            return;
        }
        boolean portrait = ProviderRegistry.getInstance().getConfig().isPortrait();
        int api = Build.VERSION.SDK_INT;
        // transparent navigation bar
        if (!portrait) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setNavigationBarColor(0);
        } else if (!portrait) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        if (api >= 29) {
            window.setStatusBarContrastEnforced(false);
            window.setNavigationBarContrastEnforced(false);
        }
    }

    /**
     * Always reports the cached notchSize to the callback synchronously. On API 28 and up, when
     * the window exists and nothing is cached, it also posts a measurement that runs after the
     * decor view is attached. That measurement takes the first cutout rect's height in portrait or
     * its width in landscape, caches it, and calls the callback again. Callers may therefore get 0
     * first and the real size later; for example, a landscape rect from left 0 to right 80 gives
     * 80. If there are no insets, cutout or rects, nothing more happens.
     */
    public static void measureNotch(final Window window, final Callback callback) {
        ApiResult apiResult;
        if (hasNotchApi() && window != null && notchSize == 0) {
            final View decorView = window.getDecorView();
            decorView.post(new Runnable() {
                @Override
                public void run() {
                    WindowInsets windowInsets = decorView.getRootWindowInsets();
                    if (windowInsets != null) {
                        DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                        if (displayCutout != null) {
                            List<Rect> rects = displayCutout.getBoundingRects();
                            if (rects != null && rects.size() > 0) {
                                int width;
                                if (ProviderRegistry.getInstance().getConfig().isPortrait()) {
                                    width = rects.get(0).bottom - rects.get(0).top;
                                } else {
                                    width = rects.get(0).right - rects.get(0).left;
                                }
                                notchSize = width;
                                callback.onResult(
                                        new ApiResult(
                                                ApiResult.CODE_OK,
                                                notchSize
                                        ));
                            }
                        }
                    }
                }
            });
            apiResult = new ApiResult(ApiResult.CODE_OK, notchSize);
        } else {
            apiResult = new ApiResult(ApiResult.CODE_OK, notchSize);
        }

        callback.onResult(apiResult);
    }

    /**
     * The argument, named revoke, becomes needsRefresh and is read by the next getWindowDimension
     * call.
     */
    public static void setNeedsRefresh(boolean revoke) {
        needsRefresh = revoke;
    }

    private static void sendCloseUserCenter(Activity activity) {
        activity.sendBroadcast(new Intent(closeUserCenterAction));
    }

    public static void unregisterDisplayListener(Activity activity, DisplayChangeListener listener) {
        if (activity == null || listener == null) {
            return;
        }
        DisplayManager manager = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
        manager.unregisterDisplayListener(listener);
    }

    /**
     * Shows or hides the whole placeholder parent. If the view is not in the dialog, nothing
     * happens.
     */
    public static void setPlaceholderVisibility(Dialog dialog, int visibility) {
        View placeholderParent = dialog.findViewById(ResUtils2.getId("m4399_ope_id_placeholder_parent"));
        if (placeholderParent != null) {
            placeholderParent.setVisibility(visibility);
        }
    }

    /**
     * On API 28 and up in landscape, lets the window extend into a short-edge cutout. The notch
     * spacer view is shown only at ROTATION_90, where it is sized to the notch width at full
     * height. In all other cases the spacer is removed from layout.
     */
    public static void applyNotchStyle(Window window) {
        if (window == null) {
            return;
        }
        final View notchView = window.findViewById(ResUtils2.getId("m4399_ope_id_notch"));
        if (notchView == null) {
            return;
        }
        boolean portrait = ProviderRegistry.getInstance().getConfig().isPortrait();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !portrait) {
            try {
                WindowManager.LayoutParams lp = window.getAttributes();
                CutoutUtils.setCutoutMode(lp, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
                window.setAttributes(lp);
            } catch (Exception e) {
            }

            View rootView = window.getDecorView();
            int flag = rootView.getSystemUiVisibility();
            // lay out behind the system bars when rotated by 90 degrees
            if (getRotation() == Surface.ROTATION_90) {
                // At ROTATION_90 the existing visibility flags are replaced entirely by the two
                // layout flags. At other rotations the existing flags are kept and only those two
                // are cleared.
                flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            } else {
                flag &= ~(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
            rootView.setSystemUiVisibility(flag);
            notchView.setVisibility(getRotation() == Surface.ROTATION_90 ? View.VISIBLE : View.GONE);

            // The callback can run twice, first with the cached value and then with the measured
            // one, so the spacer width updates once the measurement arrives.
            measureNotch(window, new Callback() {
                @Override
                public void onResult(ApiResult result) {

                    ViewGroup.LayoutParams layoutParams = notchView.getLayoutParams();
                    layoutParams.width = (int) result.getData();
                    layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    notchView.setLayoutParams(layoutParams);
                }
            });
        } else {
            notchView.setVisibility(View.GONE);
        }
    }

    public static void sendCloseVice(Activity activity) {
        activity.sendBroadcast(new Intent(closeViceAction));
    }

    /**
     * Lays out the panel as an activity rather than a dialog, and it expects the container, close
     * and placeholder views to be present in the activity. In portrait, a click on the parent
     * closes the panel, the window is anchored to the bottom, and the container is "height" plus
     * 20 dp tall. In landscape, both containers are padded by "left" and "right" (660 and 432 in
     * the example above), so their content sits in the band between them.
     */
    public static void adjustLayoutForOrientation(final Activity activity) {
        if (activity == null) {
            return;
        }
        final View containerView = activity.findViewById(ResUtils2.getId("m4399_ope_id_container"));
        final View ivClose = activity.findViewById(ResUtils2.getId("m4399_ope_id_iv_close"));
        View placeholderContainer = activity
                .findViewById(ResUtils2.getId("m4399_ope_id_placeholder_container"));
        View placeholderClose = activity
                .findViewById(ResUtils2.getId("m4399_ope_id_iv_placeholder_close"));

        ViewGroup.LayoutParams params;

        int left = getWindowDimension(activity.getWindow(), "left");
        int right = getWindowDimension(activity.getWindow(), "right");

        boolean portrait = ProviderRegistry.getInstance().getConfig().isPortrait();

        if (portrait) {
            Window window = activity.getWindow();

            activity.findViewById(ResUtils2.getId("m4399_ope_id_parent")).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeUserCenter(activity);
                }
            });

            WindowManager.LayoutParams attributes = window.getAttributes();
            window.setGravity(Gravity.BOTTOM);
            attributes.width = ViewGroup.LayoutParams.MATCH_PARENT;
            attributes.height = ViewGroup.LayoutParams.MATCH_PARENT;

            params = containerView.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = getWindowDimension(window, "height") + ResUtils2.dip2px(20);
            containerView.setLayoutParams(params);
        } else {
            containerView.setPadding(left, 0, right, 0);

            placeholderContainer.setPadding(left, 0, right, 0);
        }

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeUserCenter(activity);
            }
        });
        activity.findViewById(ResUtils2.getId("m4399_ope_id_iv_placeholder_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeUserCenter(activity);
            }
        });

        params = placeholderClose.getLayoutParams();
        params.width = ResUtils2.dip2px(portrait ? 64 : 16);
        params.height = ResUtils2.dip2px(portrait ? 20 : 48);
        ivClose.setLayoutParams(params);
        placeholderClose.setLayoutParams(params);
    }

    /**
     * The display-cutout API exists from Android 9, API level 28.
     */
    private static boolean hasNotchApi() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    /**
     * Empty implementations of all three display callbacks, so a subclass overrides only the ones
     * it needs. Instances are added with registerDisplayListener and removed with
     * unregisterDisplayListener.
     */
    public static abstract class DisplayChangeListener implements DisplayManager.DisplayListener {
        @Override
        public void onDisplayAdded(int i) {

        }

        @Override
        public void onDisplayChanged(int i) {

        }

        @Override
        public void onDisplayRemoved(int i) {

        }
    }
}
