/*
 * Creates a KeyGenParameterSpec builder for a keystore alias and purpose flags, and leaves every
 * other setting to the caller.
 */
package cn.m4399.operate;

import android.security.keystore.KeyGenParameterSpec;

/** Creates {@link KeyGenParameterSpec} builders. */
public abstract class KeyGenSpecs {
    public static KeyGenParameterSpec.Builder createBuilder(String keyStoreAlias, int purpose) {
        return new KeyGenParameterSpec.Builder(keyStoreAlias, purpose);
    }
}
