/*
 * Static helpers for text, installed packages and downloaded APKs. Downloads live in ssp_apk under
 * the app's private files directory. A download counts as finished when its stored record has
 * status 5, and install passes such a file to the system installer through the app's FileProvider.
 */
package com.norvabex.sspsdk.component.webview;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.norvabex.sspsdk.download.ApkDownloadConfig;
import com.norvabex.sspsdk.download.ApkDownloadDao;
import com.norvabex.sspsdk.util.AppContext;
import com.norvabex.sspsdk.util.Logger2;

import java.io.File;
import java.nio.charset.StandardCharsets;

/** Text, package and APK file helpers. */
public final class ApkFileUtils {
    private ApkFileUtils() {
    }

    /**
     * True for both null and "".
     */
    public static boolean isEmpty(String value) {
        return TextUtils.isEmpty(value);
    }

    /**
     * A null value throws NullPointerException.
     */
    public static byte[] encode(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    public static boolean isAppInstalled(String packageName) {
        // Empty names return early, so the package manager is not asked.
        if (isEmpty(packageName)) {
            return false;
        }
        try {
            // Flags 0 because only presence matters; an absent package throws
            // NameNotFoundException, which gives false.
            AppContext.getContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Whether the APK's download finished (its record says so). */
    public static boolean hasApkFile(String apkName) {
        ApkDownloadConfig config = ApkDownloadDao.getInstance(AppContext.getContext()).findByKey(apkName);
        // No record gives false, and so does any status other than 5, the same "done" value
        // DownloadButtonView shows as "立即安装".
        return config != null && config.getStatus() == 5;
    }

    /** Where downloaded APKs go (the FileProvider's "ssp_apk" path). */
    public static File getDownloadDir(Context context) {
        return new File(context.getFilesDir(), "ssp_apk");
    }

    /** Hands the APK to the package installer. */
    public static void install(String path) {
        Context context = AppContext.getContext();
        try {
            // The authority is the app's package name plus ".ssp.fileprovider"; a file outside the
            // provider's declared paths makes getUriForFile throw, which is caught below.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".ssp.fileprovider", new File(path));
            // NEW_TASK is needed because the context is not an activity; the read grant lets the
            // installer open the content URI.
            Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
        } catch (Exception e) {
            // Errors are only logged; there is no retry and the caller is not told.
            Logger2.error("ssp_sdk", "install " + path, e);
        }
    }
}
