/*
 * Holds the pad check flow's shared state and its intents to the game box. start stores the
 * caller's package and callback in static fields, then opens CheckFragment inside OperateActivity.
 * CheckFragment calls the other methods: the paid check, the game detail page and the login
 * router. Those methods, and PurchaseReporter, read gamePackage, so start must run before any of
 * them. The paid check uses request code 2, which CheckFragment.onActivityResult matches.
 */
package cn.m4399.operate.flavor.pad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import cn.m4399.operate.ActionLauncher;
import cn.m4399.operate.AppUtils2;
import cn.m4399.operate.Callback;
import cn.m4399.operate.DeviceInfo;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.app.AbsActivity;

abstract public class PadFlowHelper {
    /**
     * Read by openGameDetail, requestPaidCheck and PurchaseReporter, which report the game by this
     * package name.
     */
    static String gamePackage;
    static Callback eventLogger;

    /**
     * Opens the purchase check over the game: the callback hears SUCCESS once the game box has
     * confirmed that the player bought this game.
     */
    public static void start(Activity activity, Callback callback) {
        gamePackage = activity.getPackageName();
        eventLogger = callback;
        AbsActivity.newLauncher(activity, OperateActivity.class).setEntryFragment(CheckFragment.class).start();
    }

    // 跳转到详情页
    static void openGameDetail(Context context) {
        Intent detail = new Intent();
        detail.setData(Uri.parse("m4399://gameDetail?package=" + gamePackage));
        context.startActivity(detail);
    }

    // 请求游戏盒校验是否已购买
    static void requestPaidCheck(Fragment fragment) {
        Intent real = new Intent();
        real.setAction("com.m4399.gamecenter.action.CHECK_GAME_PAID");
        real.putExtra("game_package", gamePackage);
        // The landscape extra is added only when the config is not portrait and the game box is at
        // least 6.3.0.37. Otherwise the intent carries no orientation.
        if (!DeviceInfo.getInstance().getConfig().isPortrait()
                && ActionLauncher.compareVersion(AppUtils2.getGameBoxVersionName(), "6.3.0.37") >= 0) {
            // 非竖屏时声明横屏
            real.putExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        // The result is delivered to the fragment's onActivityResult with requestCode 2.
        fragment.startActivityForResult(real, 2);
    }

    static void openLoginRouter(Context context) {
        // The router action carries the fixed source tag "pay_sdk" and the route "login".
        Intent roter = new Intent("com.m4399.gamecenter.action.ROUTER");
        roter.putExtra("intent.from", "pay_sdk");
        roter.putExtra("routerUrl", "login");
        context.startActivity(roter);
    }
}
