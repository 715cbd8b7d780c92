/*
 * Hashes a string, taken as UTF-8, or a byte array with MD5 and returns hex text; empty or null
 * input and any failure give "" instead of an exception.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

public abstract class Md5Utils
{
    public static String md5Of(String s)
    {
        // Both null and "" end here, so an empty string is never hashed.
        if (TextUtils.isEmpty(s)) {
            return "";
        }

        byte[] buf;

        try {
            buf = s.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }

        return md5OfBytes(buf);
    }

    public static String md5OfBytes(byte[] buf)
    {
        if (buf == null) {
            return "";
        }

        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(buf);
        } catch (Exception ex) {
            return "";
        }

        // Hex text of the 16-byte digest, 32 characters, lower-case as Md5Utils2 writes it.
        return Md5Utils2.digestToHex(digest);
    }
}
