package cn.m4399.operate;

import android.webkit.WebView;

/**
 * Intercepts the SDK's web pages' navigation: a url that {@link #matches} is handed to
 * {@link #handle} instead of being loaded.
 */
public interface JsBridge extends ObjectFilter<Object> {
    /**
     * Checked first; only a matching url is passed on to handle.
     */
    boolean matches(String url);

    /** Returns true when the url is consumed, so no later url of the load is intercepted. */
    boolean handle(WebView view, String url);
}
