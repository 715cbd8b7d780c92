/*
 * Small string helpers. They build styled text from a formatted HTML template, map null to empty,
 * check that all values are non-empty, and copy plain text to the clipboard through AppContext.
 */
package cn.m4399.operate;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;

import java.util.Locale;

public abstract class StringUtils {

    public static CharSequence formatHtml(String html, Object... args) {
        // Arguments are formatted with Locale.CHINA before the result is parsed as HTML.
        return Html.fromHtml(
                String.format(
                        Locale.CHINA, html, args));
    }

    public static String nullToEmpty(String value) {
        return value != null ? value : "";
    }

    public static boolean allNotEmpty(CharSequence... values) {
        // A null array gives false, while an empty array gives true because the loop never runs.
        if (values == null) return false;

        for (CharSequence value : values) {
            if (TextUtils.isEmpty(value)) return false;
        }
        return true;
    }

    public static void copyToClipboard(String text) {
        ClipboardManager cmb =
                (ClipboardManager)
                        AppContext.get()
                                .getSystemService(Context.CLIPBOARD_SERVICE);
        // Without a clipboard service, the copy silently does nothing.
        if (null != cmb) {
            cmb.setPrimaryClip(ClipData.newPlainText("", text));
        }
    }
}
