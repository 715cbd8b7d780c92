/*
 * An AlWebView for the index pages whose release() does nothing, so release requests from callers
 * skip whatever the base class does on release.
 */
package cn.m4399.operate.extension.index;

import android.content.Context;
import android.util.AttributeSet;

import cn.m4399.operate.support.component.webview.AlWebView;

/**
 * extension.index用到的WebView
 */
public class UCWebView extends AlWebView {
    public UCWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void release() {
        // do nothing
    }
}
