/*
 * Reads device identifiers straight from the platform: the Android id from secure settings through
 * the app context's content resolver, the build serial, and the boxed SDK level.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.os.Build;
import android.provider.Settings;

/** Identifiers of the device the game runs on. */
abstract class DeviceInfo2 {

    @SuppressLint("HardwareIds")
    static String getDeviceId() {
        return Settings.Secure.getString(AppContext.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @SuppressLint("HardwareIds")
    static String getSerial() {
        return Build.SERIAL;
    }

    static Integer getSdkInt() {
        return Build.VERSION.SDK_INT;
    }
}
