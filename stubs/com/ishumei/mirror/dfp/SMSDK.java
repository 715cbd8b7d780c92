package com.ishumei.mirror.dfp;

import android.os.Build;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Stand-in for the device-fingerprint SDK's native entry points (a native library on no registry).
 * The ids it issues are 32 hex digits, a digest of the device's build fingerprint.
 */
public final class SMSDK {
    private SMSDK() {
    }

    /** 1 for an id in the form this SDK issues, 0 for any other. */
    public static int idType(String id) {
        return id.matches("[0-9a-f]{32}") ? 1 : 0;
    }

    /** The device's id, worked out on the device. */
    public static String z2() throws IOException {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(Build.FINGERPRINT.getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
