/*
 * Hosts a WebView inflated from a layout resource and wires it to an AlWebViewClient for
 * navigation, interception and errors, and to an AlWebChromeClient for progress and error-title
 * checks. The load methods resolve the address through the shared HTTP client first, and most of
 * them record it as entryUrl. Both clients read entryUrl, loadListener and downloader straight
 * from this view's package fields. Scripts are reached by exposing Java objects or by loading
 * javascript: URLs that call window functions. release runs on detach; it swaps in default clients
 * and drops the listener.
 */
package cn.m4399.operate.support.component.webview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.AppUtils;
import cn.m4399.operate.DownloadHelper;
import cn.m4399.operate.ImageAnimHelper;
import cn.m4399.operate.JsBridge;
import cn.m4399.operate.LoadCallback;
import cn.m4399.operate.Logger2;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.support.component.progress.SmoothProgressBar;
import net.HttpConfig;

import java.util.HashMap;

public class AlWebView extends RelativeLayout {
    // Display style for progress, 0: progress bar, 1: image
    private int progressStyle = 0;
    /**
     * Told of load failures by both clients. It stays null until loadUrlWithInterceptors sets it,
     * and errors are not reported while it is null.
     */
    LoadCallback loadListener;
    /**
     * Read by AlWebViewClient for links ending in .apk. When it is null, that client makes a new
     * DownloadHelper for each link.
     */
    DownloadHelper downloader;
    private AlWebViewClient webViewClient;
    private WebView webView;
    /**
     * The resolved address of the current start page. onPageFinished clears history when it
     * reaches this page, and shouldGoBack refuses to go back from it.
     */
    String entryUrl;

    public AlWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout must be inflated before initWebView looks up the WebView by id.
        init(context);
    }

    /**
     * JavaScript and DOM storage are turned on for the bridges and the pages. Pages are always
     * fetched from the network, since the cache mode bypasses the HTTP cache.
     */
    private void configureWebSettings() {
        WebSettings settings = webView.getSettings();
        // Set webview properties
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setSavePassword(false);
        settings.setSaveFormData(false);
        settings.setAllowFileAccess(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        settings.setLoadsImagesAutomatically(true);
        // Runs after webView is assigned, because appendUserAgent reads and writes that WebView's
        // settings.
        appendUserAgent(AppContext.getInstance().getUserAgent());
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(ResUtils2.layout("m4399_ope_support_webview_layout"), this);
        initWebView();
    }

    private void initWebView() {
        webView = findViewById(ResUtils2.id("m4399_native_webview"));
        // Support go back if possible when the back key pressed.
        webView.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back goes back one page only while history exists and the network is up.
                // Otherwise the key is not used, and the host handles it.
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == KeyEvent.KEYCODE_BACK
                        && webView.canGoBack()
                        && AppUtils.isNetworkAvailable()) {
                    webView.goBack();
                    return true;
                }
                return false;
            }
        });
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        // Set webview client to receive message about page loading and do other management
        webViewClient = new AlWebViewClient(getContext(), this);
        webView.setWebViewClient(webViewClient);
        // Set web chrome client to update info about current page
        webView.setWebChromeClient(new AlWebChromeClient(this));

        configureWebSettings();
    }

    public void addJsInterface(Object target, String name) {
        webView.addJavascriptInterface(target, name);
    }

    public void evaluateJs(String script, ValueCallback callback) {
        webView.evaluateJavascript(script, callback);
    }

    /**
     * The listener and interceptors must be set before loadUrl. The client checks interceptors in
     * onPageStarted, and setInterceptors also clears its handled flag.
     */
    public void loadUrlWithInterceptors(String url, LoadCallback listener, JsBridge... interceptors) {
        loadListener = listener;
        webViewClient.setInterceptors(interceptors);
        entryUrl = HttpConfig.getClient().resolveUrl(url);
        // An empty header map is passed, so the request carries no extra headers.
        webView.loadUrl(entryUrl, new HashMap<String, String>());
    }

    /**
     * Builds a javascript: URL for a window function. For example, ("cb", "a'b", 3, null) gives
     * javascript:window.cb('a\'b',3,undefined); and no parameters give javascript:window.cb();.
     */
    public void invokeJsMethod(String method, Object... params) {
        String url;
        if (params == null || params.length <= 0) {
            url = String.format("javascript:window.%s();", method);
        } else {
            final StringBuilder buf = new StringBuilder();
            for (Object param : params) {
                // Null becomes the bare word undefined. Strings are quoted and escaped, and other
                // types are written through their toString, so a Boolean gives true.
                if (param == null) {
                    param = "undefined";
                } else if (param instanceof String) {
                    // Escape backslashes and quotes so the value stays a single JS string literal
                    param = "'" + ((String) param).replace("\\", "\\\\").replace("'", "\\'") + "'";
                }
                if (buf.length() > 0) {
                    buf.append(",");
                }
                buf.append(param);
            }
            url = String.format("javascript:window.%s(%s);", method, buf);
        }
        Logger2.log("invoke js method: %s", url);
        webView.loadUrl(url);
    }

    /**
     * True only when the page is neither blank nor the start page and there is history to return
     * to.
     */
    public boolean shouldGoBack(String url) {
        return !url.equals("about:blank") && !url.equals(entryUrl) && webView.canGoBack();
    }

    public String getEntryUrl() {
        return entryUrl;
    }

    @NonNull
    public String getUrl() {
        return webView.getUrl();
    }

    public String getUserAgent() {
        return webView.getSettings().getUserAgentString();
    }

    /**
     * Default clients take over from the custom ones. The old AlWebViewClient drops its
     * interceptors, pending timeout, view and context.
     */
    public void release() {
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient());
        if (webViewClient != null) {
            webViewClient.release();
            webViewClient = null;
        }
        loadListener = null;
    }

    /**
     * Empty input is ignored. Otherwise the string is appended after a space, so "Base" plus
     * "Sdk/1" gives "Base Sdk/1"; with no old string, it is used alone.
     */
    public void appendUserAgent(String ua) {
        if (!TextUtils.isEmpty(ua)) {
            String oldUa = webView.getSettings().getUserAgentString();
            webView.getSettings().setUserAgentString(TextUtils.isEmpty(oldUa) ? ua : oldUa + " " + ua);
        }
    }

    public void goBack() {
        webView.goBack();
    }

    /**
     * Unlike loadUrlWithInterceptors, this keeps the current listener and interceptors and only
     * updates entryUrl.
     */
    public void loadUrl(String url) {
        entryUrl = HttpConfig.getClient().resolveUrl(url);
        webView.loadUrl(entryUrl);
    }

    /**
     * entryUrl is not changed here, so onPageFinished will not clear history for this page.
     */
    public void loadUrlAndClearHistory(String url) {
        webView.loadUrl(HttpConfig.getClient().resolveUrl(url));
        // Clear history not immediately to avoid that history is clear before loading of page complete
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                webView.clearHistory();
            }
        }, 1000L);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching always releases, so this view can't be used again after it leaves the window.
        release();
    }

    public void pauseWebView() {
        webView.onPause();
    }

    public void resumeWebView() {
        webView.onResume();
    }

    public void enableMediaPlaybackWithoutGesture() {
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
    }

    public void setTransparentBackground() {
        // The color 0 is fully transparent ARGB.
        webView.setBackgroundColor(0);
    }

    /**
     * One helper serves two roles: the WebView uses it as its download listener, and
     * AlWebViewClient uses it for .apk links.
     */
    public void setDownloader(DownloadHelper downloader) {
        this.webView.setDownloadListener(downloader);
        this.downloader = downloader;
    }

    public void setProgressStyle(int style) {
        progressStyle = style;
    }

    public void setWebChromeClient(WebChromeClient webChromeClient) {
        webView.setWebChromeClient(webChromeClient);
    }

    /**
     * The field is replaced too, so release and loadUrlWithInterceptors act on the new client.
     */
    public void setWebViewClient(AlWebViewClient webViewClient) {
        this.webViewClient = webViewClient;
        webView.setWebViewClient(webViewClient);
    }

    public void stopLoading() {
        webView.stopLoading();
    }

    /**
     * Shows load progress in the style chosen on the host view and turns known error page titles
     * into load errors.
     */
    public static class AlWebChromeClient extends WebChromeClient {
        private String[] mErrorTitle;
        private final AlWebView mAlWebView;

        public AlWebChromeClient(AlWebView view) {
            mAlWebView = view;
        }

        /**
         * The error titles are read from resources once, on first use, and then cached.
         */
        private String[] getErrorTitles() {
            if (mErrorTitle == null) {
                mErrorTitle = ResUtils2.resources()
                        .getStringArray(ResUtils2.arrayId("m4399_webview_error_titles"));
            }
            return mErrorTitle;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            SmoothProgressBar progressBar = mAlWebView
                    .findViewById(ResUtils2.id("m4399_smooth_progress_bar"));
            // Style 1 hides the bar and uses a frame-animated image instead. Any other value
            // drives the smooth progress bar.
            if (mAlWebView.progressStyle == 1) {
                progressBar.setVisibility(GONE);
                ImageView loadingView = mAlWebView
                        .findViewById(ResUtils2.id("m4399_id_iv_cpb"));
                // If the layout has no loading image, this call makes no change to the view.
                if (loadingView == null) {
                    super.onProgressChanged(view, newProgress);
                    return;
                }
                // The animation starts only when the image is hidden. Later updates below 100
                // leave the running animation alone.
                if (newProgress < 100 && loadingView.getVisibility() == GONE) {
                    loadingView.setVisibility(VISIBLE);
                    ImageAnimHelper.startFrameAnimation(loadingView, ResUtils2.getColor
                            (ResUtils2.colorId("m4399_color_progress")), 0);
                } else if (newProgress == 100) {
                    ImageAnimHelper.clearFrameAnimation(loadingView);
                    view.removeView(loadingView);
                }
            } else {
                // Always animated, so the bar hides itself once progress reaches its maximum.
                progressBar.changeProgress(newProgress, true);
            }
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            Logger2.log("onReceivedTitle: %s, %s", title, mAlWebView.entryUrl);
            // Titles are only checked while someone is listening and a title has been given.
            if (mAlWebView.loadListener == null || title == null) {
                return;
            }
            // Each listed error title found inside the page title blanks the page and reports an
            // error, with the start page and the page title.
            for (String errorTitle : getErrorTitles()) {
                if (title.contains(errorTitle)) {
                    // Load "about:blank" to reset the page before reporting the error.
                    view.loadUrl("about:blank");
                    mAlWebView.loadListener.onLoadError(mAlWebView.entryUrl, title);
                }
            }
        }
    }
}
