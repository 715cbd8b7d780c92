/*
 * Static helpers that answer yes-or-no questions about the running app. They check whether an
 * activity is alive, whether an intent can be handled, whether a package is installed and whether
 * a network is available. Package and network checks use the app-wide context from AppContext
 * rather than a caller's context.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public abstract class AppUtils {

    public static boolean isActivityAlive(Activity context) {
        return null != context && !context.isFinishing();
    }

    /**
     * Unlike isActivityAlive, any context that is not an Activity counts as not alive, including
     * an application context and null, since instanceof is false for null.
     */
    public static boolean isContextAlive(Context context) {
        if (context instanceof Activity) {
            return !((Activity) context).isFinishing();
        }
        return false;
    }

    /**
     * The intent must not be null; the result is true only when the package manager finds an
     * activity that handles it.
     */
    public static boolean canResolveIntent(Intent data) {
        return null
                != data.resolveActivity(
                        AppContext.get().getPackageManager());
    }

    public static boolean isGameCenterInstalled() {
        return isPackageInstalled("com.m4399.gamecenter");
    }

    /**
     * A package counts as installed exactly when AppUtils2.getApplicationInfo returns non-null for
     * that name.
     */
    public static boolean isPackageInstalled(String packName) {
        return null != AppUtils2.getApplicationInfo(packName);
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivity =
                (ConnectivityManager)
                        AppContext.get()
                                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null == connectivity) {
            return false;
        }
        // With no active network this info is null, which counts as unavailable.
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        return null != info && info.isAvailable();
    }

    public static boolean isQqInstalled() {
        return isPackageInstalled("com.tencent.mobileqq");
    }

    public static boolean isWeChatInstalled() {
        return isPackageInstalled("com.tencent.mm");
    }

}
