/*
 * Manages a hint bubble, added as its own window, that each user sees once. showTip checks and
 * clears a per-user preference flag, fills the message with the selected record duration, and
 * makes a tap on the tip hide it. It then removes any bubble already shown and adds the view at a
 * fixed position from measureRect. hide removes the view only while shown is set.
 */
package cn.m4399.operate.video.record.sus;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import cn.m4399.operate.DeviceInfo;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.WindowParams;
import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.video.record.container.RecordSettings;

/**
 * Bubble tip view, which will be displayed when initializing record.
 */
class TipBubble {
    private final View arrowView;

    private boolean shown;

    TipBubble(Context context) {
        arrowView = View.inflate(context, ResUtils2.getLayoutId("m4399_record_sus_bubble_arrow_bg"), null);
    }

    /**
     * The key depends on the user's uid and defaults to true; the first call returns true and
     * stores false, so later calls for that user return false.
     */
    private static boolean checkAndMarkFirstEnter() {
        String key = "key_first_enter_pop_" + ProviderRegistry.getInstance()
                .getUserModel().uid;
        boolean isFirst = Prefs.getBoolean(key, true);
        if (isFirst) {
            Prefs.putBoolean(key, false);
        }
        return isFirst;
    }

    private Rect measureRect() {
        // An UNSPECIFIED spec yields the view's natural size before it belongs to any window.
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        arrowView.measure(spec, spec);

        int width = arrowView.getMeasuredWidth();
        int height = arrowView.getMeasuredHeight();
        // Landscape places it at (16dp, 70dp) and portrait at (50dp, 50dp); show reads only the
        // rect's left and top.
        int x = DeviceInfo.getInfo().getConfig().isLandscape() ? ResUtils2.dp(16) : ResUtils2.dp(50);
        int y = ResUtils2.dp(DeviceInfo.getInfo().getConfig().isLandscape() ? 70 : 50);
        return new Rect(x, y, x + width, y + height);
    }

    void hide() {
        // The flag keeps removeView from running on a view that was never added.
        if (shown) {
            WindowManager windowManager = (WindowManager) ProviderRegistry.getInstance().getActivity().getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null) {
                try {
                    windowManager.removeView(arrowView);
                } catch (Exception ignored) {
                }
            }
            shown = false;
        }
    }

    void show(Rect rect) {
        // Display
        WindowManager.LayoutParams windowLayoutParams = WindowParams.create();
        windowLayoutParams.x = rect.left;
        windowLayoutParams.y = rect.top;
        WindowManager windowManager = (WindowManager) ProviderRegistry.getInstance().getActivity()
                .getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(arrowView, windowLayoutParams);

        // Landscape
        if (DeviceInfo.getInfo().getConfig().isLandscape()) {
            // The padding is applied after addView and adds to the current padding, so each
            // landscape show of the same view widens it by another 16dp.
            arrowView.setPadding(arrowView.getPaddingLeft(), arrowView.getPaddingTop(),
                    arrowView.getPaddingRight() + ResUtils2.dp(16), arrowView.getPaddingBottom());
        }

        shown = true;
    }

    void showTip() {
        if (checkAndMarkFirstEnter()) {
            TextView tip = (TextView) arrowView.findViewById(ResUtils2.getId("m4399_record_fab_tip_content_click"));
            Rect rect = measureRect();

            tip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hide();
                }
            });
            TextView content = (TextView) arrowView.findViewById(ResUtils2.getId("m4399_record_fab_pop_content"));
            content.setText(ResUtils2.getString(ResUtils2.getStringId("m4399_record_suspension_pop_content")
                    , RecordSettings.getSelectedDuration()));

            // Hiding first removes a bubble that is still showing, so addView does not get the
            // same view twice.
            hide();
            show(rect);
        }
    }
}
