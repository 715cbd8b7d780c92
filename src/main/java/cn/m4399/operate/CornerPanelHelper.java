package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * A web panel over the game: its container ({@code m4399_ope_id_ll_container}) in the parent that
 * fills the screen; a tap on the parent beside the panel closes it.
 */
public abstract class CornerPanelHelper {

    public static final String ACTION_FINISH = "cn.m4399.operate.action.FINISH_CORNER_PANEL";

    /**
     * Compact panels fill the screen; others take the lower three quarters in portrait and the
     * right half in landscape.
     */
    public static void applyContainerLayout(Activity activity, View parent, boolean compact) {
        View container = parent.findViewById(ResUtils2.id("m4399_ope_id_ll_container"));
        if (compact) {
            // Compact panels keep the layout's own params.
            return;
        }
        boolean portrait = DeviceInfo.getInstance().getConfig().isPortrait();
        DisplayMetrics screen = activity.getResources().getDisplayMetrics();
        // The container must be a direct child of a RelativeLayout, or this cast fails.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container.getLayoutParams();
        // On a 1080x2340 portrait screen the panel is full width and 1755 high (2340*3/4). On a
        // 2340x1080 landscape screen it is 1170 wide and full height.
        params.width = portrait ? ViewGroup.LayoutParams.MATCH_PARENT : screen.widthPixels / 2;
        params.height = portrait ? screen.heightPixels * 3 / 4 : ViewGroup.LayoutParams.MATCH_PARENT;
        params.addRule(portrait ? RelativeLayout.ALIGN_PARENT_BOTTOM : RelativeLayout.ALIGN_PARENT_RIGHT);
        container.setLayoutParams(params);
    }

    /** A tap beside the panel closes the open panels. */
    public static void handleOutsideClick(Activity activity) {
        // Package-scoped, so only this app's receivers registered with finishFilter() get it.
        activity.sendBroadcast(new Intent(ACTION_FINISH).setPackage(activity.getPackageName()));
    }

    public static IntentFilter finishFilter() {
        return new IntentFilter(ACTION_FINISH);
    }
}
