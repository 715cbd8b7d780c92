/*
 * Static helpers for the app's runtime environment: package lookups through PackageManager,
 * launching the system installer for an apk, ending the process, a time-limited foreground check,
 * and lazily cached device and host values. The cached getters use volatile fields with
 * double-checked locking on the class monitor, so the first caller does the lookup and later
 * callers just read the field. A lookup that comes back null or empty is redone on the next call.
 * The version-name getter is the exception: when the package is missing it stores an empty string,
 * and that is not looked up again.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.List;

/**
 * To do something or get some info from app running environment.
 */
public abstract class AppUtils2 {

    /**
     * Serial and device id count as cached only once non-empty, so an empty lookup result is tried
     * again on the next call.
     */
    private static volatile String cachedSerial;
    private static volatile String cachedDeviceId;
    private static volatile String cachedPlatformName;
    private static volatile String cachedGameBoxVersion;
    /**
     * Boxed so that null can mean not yet read; it stays null while DeviceInfo2.getSdkInt()
     * returns null.
     */
    private static volatile Long cachedSdkInt;

    /**
     * Created on the first isAppForeground call and then reused by all later calls.
     */
    private static volatile ProcessImportanceCache importanceCache;

    /**
     * Gets the base-info of the installed app by package name.
     *
     * @param packageName The target package name.
     * @return base-info of the installed app.
     */
    public static ApplicationInfo getApplicationInfo(String packageName) {
        // Returns null instead of throwing when the package is not installed, after logging a
        // warning, so callers must handle null.
        try {
            return AppContext.getContext().getPackageManager().getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger2.warn("Package '%s' not found, %s", packageName, e.getMessage());
            return null;
        }
    }


    /**
     * Close the running activity, and kill the hosting app process.
     */
    public static void exitProcess(Activity activity) {
        // The finish is skipped for an activity that is no longer alive; the process kill below
        // runs either way.
        if (AppUtils.isActivityAlive(activity)) {
            activity.finish();
        }
        try {
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Installs an apk file.
     *
     * @return if launch the installation activity of system successfully.
     */
    public static boolean installApk(File apk) {
        return installApkFromPath(apk.getAbsolutePath());
    }

    public static ApplicationInfo getAppInfo() {
        // Null when AppContext has no context yet, so callers must check.
        return AppContext.getContext() != null ? AppContext.getContext().getApplicationInfo() : null;
    }

    /**
     * Foreground, visible and perceptible all count as in front of the user. Any other importance
     * counts as background, including the 0 that getProcessImportance returns on failure.
     */
    private static boolean isForegroundImportance(int importance) {
        return importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
            || importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
            || importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE;
    }

    public static String getCachedDeviceId() {
        // The lookup runs on an empty value as well as on null, so a device id that came back
        // empty is fetched again next time.
        if (TextUtils.isEmpty(cachedDeviceId)) {
            synchronized (AppUtils2.class) {
                if (TextUtils.isEmpty(cachedDeviceId)) {
                    cachedDeviceId = DeviceInfo2.getDeviceId();
                }
            }
        }
        // Never returns null: a null lookup result becomes an empty string.
        return StringUtils.nullToEmpty(cachedDeviceId);
    }

    /**
     * Installs an apk file by its path.
     *
     * @return if launch the installation activity of system successfully.
     */
    public static boolean installApkFromPath(String path) {
        boolean ret = false;
        File apk = new File(path);
        // A missing file returns false before any intent is built, so no installer screen opens.
        if (!apk.exists()) {
            return false;
        }

        Context context = AppContext.getContext();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // NEW_TASK is set because the activity is started from the app context, which need not be
        // an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                String hostName = context.getApplicationInfo().packageName;
                // AndroidX fileprovider.
                String authority = hostName + "." + AppContext.getConfig().providerTag + ".FileProvider";
                Logger2.info("Target apk path: %s, hostName: %s, authority: %s", path, hostName,
                    authority);
                // The authority joins the host package, the provider tag and FileProvider with
                // dots; for example, host com.example.game and tag sdk give
                // com.example.game.sdk.FileProvider. It must match a provider declared in the
                // manifest, or getUriForFile throws and the catch below returns false.
                uri = FileProvider.getUriForFile(context, authority, apk);

                // Without this grant the installer cannot read the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                Logger2.info("Target apk path: %s, apk exists? %s", path, apk.exists());
                uri = Uri.fromFile(apk);
            }

            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            context.startActivity(intent);

            // Reached only when startActivity did not throw; true means the installer was
            // launched, not that installation finished.
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
            Logger2.warn(
                "Install apk failed: %s, app package: %s, app targetSdkVersion: %s, "
                    + "system version: %s",
                e.getMessage(), path, context.getApplicationInfo().targetSdkVersion,
                Build.VERSION.SDK_INT);
        }

        return ret;
    }

    public static String getGameBoxVersionName() {
        PackageInfo info = getPackageInfo("com.m4399.gamecenter");
        // A missing package gives an empty string rather than null, and that empty string is
        // cached, so getCachedVersionName will not look it up again.
        String versionName = info != null ? info.versionName : "";
        // Every call refreshes the cache, even when it already held a value.
        synchronized (AppUtils2.class) {
            cachedGameBoxVersion = versionName;
        }
        return versionName;
    }

    public static boolean isPackageInstalled(String appName) {
        return getPackageInfo(appName) != null;
    }

    public static long getGameBoxVersionCode() {
        PackageInfo packageInfo = getPackageInfo("com.m4399.gamecenter");
        // -1 marks a missing package; the int version code is widened to long.
        return packageInfo == null ? -1L : packageInfo.versionCode;
    }

    public static PackageInfo getPackageInfo(String packageName) {
        try {
            return AppContext.getContext().getPackageManager().getPackageInfo(packageName, 16384);
        } catch (PackageManager.NameNotFoundException e) {
            Logger2.warn("Package '%s' not found, %s", packageName, e.getMessage());
            return null;
        }
    }

    public static String getCachedVersionName() {
        // getGameBoxVersionName fills the field itself. It takes the same class monitor, which is
        // reentrant, so calling it while holding the lock does not deadlock.
        if (cachedGameBoxVersion == null) {
            synchronized (AppUtils2.class) {
                if (cachedGameBoxVersion == null) {
                    getGameBoxVersionName();
                }
            }
        }
        return cachedGameBoxVersion;
    }

    private static int getProcessImportance() {
        try {
            ActivityManager activityManager =
                (ActivityManager) AppContext.getContext().getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager == null) {
                // 0 is not a foreground importance, so a missing service or any failure reads as
                // background.
                return 0;
            }
            List<ActivityManager.RunningAppProcessInfo> processes =
                activityManager.getRunningAppProcesses();
            if (processes == null || processes.size() <= 0) {
                return 0;
            }
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Only the process whose name equals the package name is matched, which is the
                // main process by default; other processes of the app are ignored.
                if (process.processName.equals(AppContext.getContext().getPackageName())) {
                    return process.importance;
                }
            }
        } catch (Throwable ignored) {
        }
        // Reached when no process matches or anything threw; any Throwable is swallowed, so this
        // check never throws to the caller.
        return 0;
    }

    public static boolean isAppForeground() {
        if (importanceCache == null) {
            // 5000 is the lifetime handed to CachedLoader, which uses it to decide when load()
            // runs again.
            importanceCache = new ProcessImportanceCache(5000);
        }

        return importanceCache.get();
    }

    public static String getPlatformName() {
        // It's cached, and it won't changed.
        Context context = AppContext.getContext();
        // Probes for marker entries under the files dir only while nothing is cached; the entries
        // are checked in the order below and the first one found decides the name.
        if (AppUtils2.cachedPlatformName == null && context != null) {
            String name = null;
            File rootDir = context.getFilesDir();
            if (new File(rootDir, "com.m4399.gamecenter").exists()) {
                name = "GameBox";
            } else if (new File(rootDir, "com.diskplay.app").exists()) {
                name = "YiWan";
            }
            // Only a found name is cached, so a device with neither marker is probed again on each
            // call.
            if (name != null) {
                AppUtils2.cachedPlatformName = name;
            }
        }
        // With no marker found, the default name is returned but not stored.
        return AppUtils2.cachedPlatformName == null ? "Origin" : AppUtils2.cachedPlatformName;
    }

    public static long getCachedSdkInt() {
        if (cachedSdkInt == null) {
            synchronized (AppUtils2.class) {
                if (cachedSdkInt == null) {
                    Integer sdkInt = DeviceInfo2.getSdkInt();
                    if (sdkInt != null) {
                        // A null from DeviceInfo2 leaves the field null, so this call returns -1
                        // and the next call tries again.
                        cachedSdkInt = sdkInt.longValue();
                    }
                }
            }
        }
        return cachedSdkInt == null ? -1L : cachedSdkInt;
    }

    public static String getCachedSerial() {
        if (TextUtils.isEmpty(cachedSerial)) {
            synchronized (AppUtils2.class) {
                // As with the device id, an empty serial is looked up again next time.
                if (TextUtils.isEmpty(cachedSerial)) {
                    cachedSerial = DeviceInfo2.getSerial();
                }
            }
        }
        return StringUtils.nullToEmpty(cachedSerial);
    }

    private static class ProcessImportanceCache extends CachedLoader<Boolean> {
        public ProcessImportanceCache(long lifetime) {
            super(lifetime);
        }

        @Override
        protected Boolean load() {
            // Each load maps the current process importance to a foreground boolean; CachedLoader
            // holds that result between loads.
            return isForegroundImportance(getProcessImportance());
        }
    }
}
