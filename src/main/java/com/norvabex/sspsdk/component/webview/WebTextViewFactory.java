package com.norvabex.sspsdk.component.webview;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The app's developer info under a card, from the order's appInfo: each entry as its text, or
 * as a link named by its key when it is an address ({"开发者": "…", "隐私政策": "https://…"}).
 */
public final class WebTextViewFactory {
    private WebTextViewFactory() {
    }

    public static TextView create(Context context, JSONObject appInfo) {
        List<String> parts = new ArrayList<>();
        Iterator<String> keys = appInfo.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String value = appInfo.optString(key);
            // Keys and values are HTML-escaped before Html.fromHtml, so markup in them shows as
            // plain text.
            parts.add(value.startsWith("http") ? "<a href=\"" + TextUtils.htmlEncode(value) + "\">"
                    + TextUtils.htmlEncode(key) + "</a>" : TextUtils.htmlEncode(key + "：" + value));
        }
        TextView view = new TextView(context);
        view.setTextSize(11);
        // Entries follow the order appInfo.keys() gives. An empty appInfo gives an empty view.
        view.setText(Html.fromHtml(TextUtils.join(" | ", parts)));
        view.setMovementMethod(LinkMovementMethod.getInstance());
        return view;
    }
}
