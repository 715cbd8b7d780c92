/*
 * MD5 helpers that return lowercase hex strings. A string is hashed from its UTF-8 bytes, and a
 * file is streamed through a DigestInputStream. verifyFileMd5 compares the file's hex against the
 * expected value. Every failure comes back as null rather than as an exception.
 */
package cn.m4399.operate;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class Md5Utils2 {
    /**
     * 32位小写
     */
    public static String stringMd5(String str) {
        // Null or empty input returns null, not the MD5 of an empty string.
        if (str == null || str.length() == 0) {
            return null;
        }
        MessageDigest mdInst;
        try {
            mdInst = MessageDigest.getInstance("MD5");
            mdInst.update(str.getBytes(Charset.forName("UTF-8")));
            byte[] md = mdInst.digest();
            StringBuilder ret = new StringBuilder();
            // Each byte widens to a signed int: -1 becomes 255 and is written "ff", and 10 stays
            // 10 and is padded to "0a", which gives 32 characters.
            for (int tmp : md) {
                if (tmp < 0) {
                    tmp += 256;
                }

                if (tmp < 16) {
                    ret.append("0");
                }
                ret.append(Integer.toHexString(tmp));
            }
            return ret.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * digest() also resets the MessageDigest, so each instance yields one value. The & 0xFF mask
     * does the work of the +256 step above.
     */
    static String digestToHex(MessageDigest mdInstance) {
        if (mdInstance == null) {
            return null;
        }

        byte[] bytes = mdInstance.digest();
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            int d = (b & 0xFF);
            if (Integer.toHexString(d).length() == 1) {
                hex.append("0");//补0
            }
            hex.append(Integer.toHexString(d));
        }
        return hex.toString();
    }

    /**
     * @param file 要计算 MD5 值的文件
     * @return MD5 字串，为 null 则出错
     */
    public static String fileMd5(File file) {
        // Missing or unreadable files return null here, and the isFile check below makes
        // directories return null as well.
        if (file == null || !file.exists() || !file.canRead()) return null;

        String md5 = null;
        if (file.exists() && file.isFile()) {
            MessageDigest digest = null;
            DigestInputStream in = null;
            try {
                digest = MessageDigest.getInstance("MD5");
                in = new DigestInputStream(new FileInputStream(file), digest);
                // The loop body is empty because DigestInputStream feeds every byte it reads into
                // the digest; the buffer size only sets the chunk size.
                byte[] buffer = new byte[16384];
                while (in.read(buffer) != -1) {
                }
                md5 = digestToHex(digest);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return md5;
    }

    /**
     * The comparison is case-sensitive, so the expected value must be lowercase hex, and a null
     * md5 throws.
     */
    public static boolean verifyFileMd5(String filePath, String md5) {
        File file = new File(filePath);
        if (!file.exists()) return false;
        return md5.equals(fileMd5(file));
    }
}
