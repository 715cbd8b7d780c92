/*
 * Reads the host app's display name and a package-and-version tag from PackageManager. Each lookup
 * fetches PackageInfo for the context's package again, and failures become null or an empty
 * string.
 */
package cn.m4399.operate;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public abstract class AppInfoUtils {

  public static String getAppName(Context context) {
    String name = null;
    try {
      PackageManager pkgManager = context.getPackageManager();
      ApplicationInfo info =
          pkgManager.getApplicationInfo(getPackageName(context), 0);
      name = (String) pkgManager.getApplicationLabel(info);
      // When the label is null, falls back to the string resource named by labelRes. Any exception
      // leaves name as it was, so the method can return null.
      if (name != null) {
        return name;
      }

      PackageInfo packageInfo = getPackageInfo(context);
      if (packageInfo == null) {
        return null;
      }

      int labelRes = packageInfo.applicationInfo.labelRes;
      name = context.getResources().getString(labelRes);
    } catch (Exception e) {
      e.printStackTrace();
    }

    return name;
  }

  public static String getAppVersionTag(Context context) {
    try {
      PackageInfo packageInfo = getPackageInfo(context);
      if (packageInfo != null) {
        // For package "com.example.game" at versionName "1.2" this yields "com.example.game&1.2".
        // The method returns an empty string when PackageInfo can't be read.
        return getPackageName(context) + "&" + packageInfo.versionName;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return "";
  }

  private static PackageInfo getPackageInfo(Context context) {
    try {
      return context.getPackageManager().
          getPackageInfo(context.getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
      return null;
    }
  }

  private static String getPackageName(Context context) {
    PackageInfo info = getPackageInfo(context);
    return info == null ? "" : info.packageName;
  }
}
