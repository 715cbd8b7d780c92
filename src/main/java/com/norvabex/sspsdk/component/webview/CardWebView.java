package com.norvabex.sspsdk.component.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The ad's landing page inside an end card. Taps, page changes and downloads the page starts
 * are told to its event listener, which decides whether they are ad clicks.
 */
public class CardWebView extends WebView {
    private WebViewEventListener listener;

    public interface WebViewEventListener {
        /** The page was tapped. */
        void handleDoubleTap();

        /** The page moved to a new address. */
        void handleDoubleTapFromUrl(String url);

        /** The page started a download. */
        void handleWebViewClick();
    }

    @SuppressLint("SetJavaScriptEnabled")
    public CardWebView(Context context, QyWebViewDataBean data) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (listener != null) {
                    listener.handleDoubleTapFromUrl(url);
                }
                // Returning false lets the WebView load the address itself. The listener is only
                // told of it.
                return false;
            }
        });
        setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String disposition, String mimeType, long length) {
                if (listener != null) {
                    // The download itself is not started here. Only the listener hears of it.
                    listener.handleWebViewClick();
                }
            }
        });
        // With no URL the page stays blank.
        if (data.url != null && !data.url.isEmpty()) {
            loadUrl(data.url);
        }
    }

    public void setEventListener(WebViewEventListener listener) {
        this.listener = listener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the finger lifting counts, so each tap is reported once, and a drag that ends on
        // the page counts too.
        if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
            listener.handleDoubleTap();
        }
        // The touch still reaches the page, whatever the listener did.
        return super.onTouchEvent(event);
    }

    public boolean canNavigateBack() {
        return canGoBack();
    }

    public void navigateBack() {
        goBack();
    }

    public void destroyWebView() {
        stopLoading();
        destroy();
    }
}
