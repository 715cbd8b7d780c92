package cn.m4399.operate;

import android.text.TextUtils;

/** Checks text that may be pasted as an activation code: letters and digits only. */
public abstract class TextChecker {
    public static boolean isValid(String text) {
        // ASCII only, so accented letters, spaces or dashes make the text invalid.
        return !TextUtils.isEmpty(text) && text.matches("[A-Za-z0-9]+");
    }
}
