/*
 * Carries a landing page's URL and ad plus its framing flags; it is built only through create,
 * with the title bar and close button on and half-screen off until changed.
 */
package com.norvabex.sspsdk.component.webview;

import com.norvabex.sspsdk.core.ad.AdOrder;

/** What a CardWebView shows: the page and how it is framed. */
public class QyWebViewDataBean {
    /**
     * Package-private so that CardWebView reads the fields directly.
     */
    final String url;
    final AdOrder ad;
    boolean halfScreen;
    boolean showTitleBar = true;
    boolean showCloseButton = true;

    private QyWebViewDataBean(String url, AdOrder ad) {
        this.url = url;
        this.ad = ad;
    }

    public static QyWebViewDataBean create(String url, AdOrder ad) {
        return new QyWebViewDataBean(url, ad);
    }

    public void setHalfScreen(boolean value) {
        halfScreen = value;
    }

    public void setShowTitleBar(boolean value) {
        showTitleBar = value;
    }

    public void setShowCloseButton(boolean value) {
        showCloseButton = value;
    }
}
