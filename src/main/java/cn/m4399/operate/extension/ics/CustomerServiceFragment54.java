/*
 * Shows a full-screen customer-service web page with back-to-game support and a
 * confirm-before-leaving flow. A global layout listener on the activity's fragment container
 * resizes that container on each layout change. It uses the visible height when the soft keyboard
 * takes more than a quarter of the screen, and otherwise the full root height, less the navigation
 * bar height in some orientations. Back presses and the navigation bar's return both go to
 * interceptBackPress, which asks for confirmation, tells the page to close, records how long it
 * was open and finishes. The page can open external links through the customerService bridge.
 */
package cn.m4399.operate.extension.ics;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import androidx.annotation.Keep;

import cn.m4399.operate.AppUtils;
import cn.m4399.operate.component.HtmlFullScreenBackGameFragment;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.NavBarUtils;
import cn.m4399.operate.DeviceInfo;
import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.app.MessageDialog;
import cn.m4399.operate.support.app.NavigationBar;
import cn.m4399.operate.Stats;

import org.json.JSONObject;

/**
 * HTML界面fragment, 处理生命周期
 */
public class CustomerServiceFragment54 extends HtmlFullScreenBackGameFragment {

    private View contentView;
    /**
     * Visible height from the previous layout pass; it starts at 0, so the first pass with a
     * nonzero frame always adjusts the container.
     */
    private int lastHeight;
    /**
     * Set when initViews runs and used for the open-duration stat.
     */
    private long openTime;
    /**
     * -1 means not yet measured; getNavBarHeight fills it lazily and onResume resets it.
     */
    private int navBarHeight = -1;
    /**
     * The fragment container's layout params, changed in place and applied by requestLayout; the
     * cast requires the container to sit in a FrameLayout.
     */
    private FrameLayout.LayoutParams contentParams;

    private int getNavBarHeight() {
        if (navBarHeight == -1) {
            // Cache navBar height.
            navBarHeight = NavBarUtils.getNavBarOffset(false, getContext());
        }
        return navBarHeight;
    }

    private void adjustForKeyboard() {
        Rect r = new Rect();
        contentView.getWindowVisibleDisplayFrame(r);
        int usableHeightNow = r.bottom - r.top;
        // Only reacts when the visible height changed, so the layout that requestLayout triggers
        // below does not resize again.
        if (usableHeightNow != lastHeight) {
            int contentViewHeight = contentView.getRootView().getHeight();
            int heightDifference = contentViewHeight - usableHeightNow;
            // A gap above a quarter of the root height is taken as the keyboard. E.g. root 2000 px
            // and visible 1100 px give a gap of 900 > 500, so the container becomes 1100 px; a 100
            // px gap from system bars stays below the threshold.
            if (heightDifference > (contentViewHeight / 4)) {
                // Keyboard is shown: fit the content into the visible area
                contentParams.height = contentViewHeight - heightDifference;
            } else if (AppUtils.isActivityAlive(getActivity())) {
                // The navigation bar background view is found in the activity only when the system
                // draws a navigation bar.
                boolean hasNavBar = getActivity().findViewById(android
                        .R.id.navigationBarBackground)
                        != null;
                // The nav bar height is subtracted unless the activity is requested in landscape,
                // or is requested as BEHIND while the config orientation is not sensor landscape.
                if (hasNavBar
                        && getActivity().getRequestedOrientation()
                        != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        && (getActivity().getRequestedOrientation()
                        != ActivityInfo.SCREEN_ORIENTATION_BEHIND
                        || DeviceInfo.getInstance().getConfig().getOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)) {
                    contentParams.height = contentViewHeight - getNavBarHeight();
                } else {
                    contentParams.height = contentViewHeight;
                }
            }
            // If the activity is gone and no keyboard is seen, the height is left as it was, but
            // lastHeight still records the new value.
            contentView.requestLayout();
            lastHeight = usableHeightNow;
        }
    }

    @Override
    public void onResume() {
        // Re-measure navBar.
        navBarHeight = -1;
        // Triggers a layout pass, which calls adjustForKeyboard; that only resizes if the visible
        // height differs from lastHeight.
        if (contentView != null) {
            contentView.requestLayout();
        }
        super.onResume();
    }

    @Override
    protected boolean isBackGameEnabled() {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return ResUtils2.getLayout("m4399_ope_support_fragment_html");
    }

    @Override
    protected void initViews() {
        super.initViews();

        openTime = System.currentTimeMillis();

        // orientation is a static string on HtmlFullScreenFragment54; values other than "port" and
        // "land", null included, leave the requested orientation unchanged.
        if ("port".equals(HtmlFullScreenFragment54.orientation)) {
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if ("land".equals(HtmlFullScreenFragment54.orientation)) {
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // Exposed to page script as window.customerService.
        webView.addJsInterface(new CustomerServiceInterface(), "customerService");
        webView.appendUserAgent("Uid/" + ProviderRegistry.getInstance().getUserModel().uid);

        View navBar = findView(ResUtils2.getId("m4399_navigation_bar"));
        // Layouts without a navigation bar skip the return listener.
        if (navBar != null) {
            new NavigationBar(navBar).setReturnListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    interceptBackPress();
                }
            });
        }

        setupKeyboardListener();
    }

    public void setupKeyboardListener() {
        if (AppUtils.isActivityAlive(getActivity())) {
            // Looked up in the activity rather than in this fragment's view, because the container
            // is what gets resized.
            contentView = getActivity().findViewById(ResUtils2.getId("m4399_ope_fragment_container"));
            if (contentView != null) {
                contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        adjustForKeyboard();
                    }
                });
                // Read right after the listener is added; the listener only runs on a later layout
                // pass, so contentParams is set by then.
                contentParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
            }
        }
    }

    @Override
    public boolean interceptBackPress() {
        // Always consumes the back press and shows a confirm dialog; leaving happens only from its
        // positive button.
        BaseDialog.BaseDialogBuilder builder = new BaseDialog.BaseDialogBuilder()
                .setPositiveButtonRes(ResUtils2.stringId("m4399_action_confirm"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Asks the page to run window.IM.SDKServer.closeByWindow before
                                // the activity finishes.
                                webView.loadUrl("javascript:window.IM.SDKServer.closeByWindow()");

                                try {
                                    JSONObject obj = new JSONObject();
                                    // Duration in milliseconds since initViews, sent as a string;
                                    // e.g. opening the page 90 s earlier gives "90000".
                                    obj.put("duration",
                                            String.valueOf(System.currentTimeMillis() - openTime));
                                    Stats.trackDetail(99, obj.toString());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                finishActivity2();
                            }
                        })
                .setTitleRes(ResUtils2.stringId("m4399_ope_customer_54_return_title"))
                .setNegativeButtonRes(ResUtils2.stringId("m4399_action_cancel"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel only closes the dialog and stays on the page.
                                dialog.dismiss();
                            }
                        });

        new MessageDialog(getActivity(), builder).show();
        return true;
    }

    @Keep
    private class CustomerServiceInterface {

        /**
         * Called from page script; hands the URL to another app through ACTION_VIEW.
         */
        @JavascriptInterface
        public void browserByIntent(String url) {
            try {
                Uri uri = Uri.parse(
                        url.startsWith("http://") || url.startsWith("https://")
                                ? url : "http://" + url
                );
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
