/*
 * Encrypts and decrypts UTF-8 text with AES in CBC mode with PKCS5 padding, and carries the
 * ciphertext as Base64 text. The caller supplies the key and a 16-byte IV, which generateIv makes,
 * and decrypt needs the same key and IV that encrypt used.
 */
package cn.m4399.operate;

import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class AesCrypto {

    public static String encrypt(byte[] secretKey, String data, byte[] iv) {
        try {
            // AES accepts keys of 16, 24 or 32 bytes. Any other length makes init throw, and the
            // method then returns null.
            SecretKeySpec key = new SecretKeySpec(secretKey, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec ivParams = new IvParameterSpec(iv);
            cipher.init(Cipher.ENCRYPT_MODE, key, ivParams);
            byte[] encryptedBytes = cipher.doFinal(data.getBytes("utf-8"));
            return Base64.encodeToString(encryptedBytes, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static byte[] generateIv() {
        // Create a secure random instance
        SecureRandom secureRandom = new SecureRandom();
        // Create a 16-byte array
        byte[] iv = new byte[16];
        // Fill it with random bytes
        secureRandom.nextBytes(iv);
        return iv;
    }

    public static String decrypt(byte[] secretKey, String encoded, byte[] iv) {
        try {
            // Reverses encrypt step by step: Base64 text to bytes, decryption with the same key
            // and IV, then UTF-8 text. Any exception is printed and gives null.
            byte[] encrypted = Base64.decode(encoded, Base64.DEFAULT);
            SecretKeySpec key = new SecretKeySpec(secretKey, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] decoded = cipher.doFinal(encrypted);
            return new String(decoded, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
