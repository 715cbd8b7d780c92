/*
 * Returns the first signing certificate as bytes, and only for the calling app's own package (the
 * name match ignores case). For any other package, or when the package lookup fails, it returns
 * null.
 */
package cn.m4399.operate;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

public abstract class PackageSignatureUtils {
    /**
     * 获取应用签名
     */
    public static byte[] getSignature(Context context, String packageName) {
        // 签名信息
        byte[] cert = null;
        // 包管理对象
        PackageManager pkgManager = context.getPackageManager();
        // 如果是自己程序就直接可以获取签名
        if (context.getPackageName().equalsIgnoreCase(packageName)) {
            PackageInfo packageInfo;
            try {
                packageInfo = pkgManager.getPackageInfo(
                        context.getPackageName(), PackageManager.GET_SIGNATURES);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return null;
            }
            // 得到应用签名
            if (packageInfo.packageName.equals(packageName)) {
                // Only the first entry of the signature array is used.
                Signature sig = packageInfo.signatures[0];
                cert = sig.toByteArray();
            }
        }
        return cert;
    }

}
