/*
 * Handles navigation and load failures for the WebView inside an AlWebView. Each load starts
 * through onPageStarted, which first runs the JsBridge interceptors and then arms a 30-second
 * timeout that onPageFinished disarms. URL overrides try sms, tel and mailto intents, then .apk
 * downloads, then the interceptors. Network errors on either API path blank the page, send a
 * localized message to the host's listener, and are reported to the HTTP client. The host view,
 * its listener and this client's state are shared through package fields, and release drops them
 * all.
 */
package cn.m4399.operate.support.component.webview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.m4399.operate.AndroidVersion;
import cn.m4399.operate.AppContext;
import cn.m4399.operate.AppUtils;
import cn.m4399.operate.DownloadHelper;
import cn.m4399.operate.JsBridge;
import cn.m4399.operate.Logger2;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.ToastUtils;
import net.HttpConfig;

public class AlWebViewClient extends WebViewClient {
    private AlWebView webView;
    private Context context;
    /**
     * The latest address seen by onPageStarted. A timeout fires only if this still equals the
     * address it was armed for.
     */
    private String currentUrl;
    private TimeoutChecker timeoutChecker;
    /**
     * Set by the last interceptor that matched. Once true, no interceptor runs again until
     * setInterceptors is called.
     */
    private boolean interceptHandled;
    private JsBridge[] interceptors;
    /**
     * When true, the listed net:: errors on API M and up are neither reported nor sent to the
     * listener.
     */
    boolean ignoreCommonErrors = true;

    protected AlWebViewClient(Context context, AlWebView webView) {
        this.webView = webView;
        this.context = context;
        timeoutChecker = new TimeoutChecker();
    }

    /**
     * No connection wins over the error text. For example, a description holding
     * "net::ERR_TIMED_OUT" with a working network gives the timeout message, and any other text
     * gives the general one.
     */
    private String getNetworkErrorMessage(String desc) {
        int resId;
        if (!AppUtils.isNetworkAvailable()
                || desc.toUpperCase().contains("INTERNET_DISCONNECTED")) {
            resId = ResUtils2.stringId("m4399_network_error_no_connection");
        } else if (desc.toUpperCase().contains("TIMED_OUT")) {
            resId = ResUtils2.stringId("m4399_network_error_timeout");
        } else {
            resId = ResUtils2.stringId("m4399_network_error_normal");
        }
        return ResUtils2.getString(resId);
    }

    /**
     * Any URL ending in .apk is stopped and handed to the download helper instead of being loaded.
     */
    private boolean handleApkDownload(WebView view, String url) {
        if (url.endsWith(".apk")) {
            view.stopLoading();
            DownloadHelper downloader =
                    webView.downloader != null ? webView.downloader : new DownloadHelper();
            downloader.showStatusByUrl(url);
            return true;
        }
        return false;
    }

    /**
     * Only the first interceptor that matches runs. It stops the load and discards the timeout
     * checker for good, so later pages on this client have no timeout.
     */
    private boolean handleInterceptors(WebView view, String url) {
        if (interceptors != null && interceptors.length > 0 && !interceptHandled) {
            for (JsBridge interceptor : interceptors) {
                if (interceptor != null && interceptor.matches(url)) {
                    view.stopLoading();
                    if (timeoutChecker != null) {
                        timeoutChecker.reset();
                        timeoutChecker = null;
                    }
                    interceptHandled = interceptor.handle(view, url);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The URL needs text after the colon: "mailto:" alone splits into one piece and falls through
     * to normal loading.
     */
    private boolean handleMailto(String url) {
        if (url.startsWith("mailto")) {
            String[] sp = url.split(":");
            if (sp.length >= 2) {
                Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
                sendIntent.setData(Uri.parse(url));
                if (!ToastUtils.tryStartActivity(sendIntent)) {
                    ToastUtils.showToast(ResUtils2.stringId("m4399_webview_unsupported_scheme"));
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Only the part between the first and second colon is kept, so "sms:123" becomes "smsto:123".
     * The result is false when no app can take the intent.
     */
    private boolean handleSms(String url) {
        if (url.startsWith("sms")) {
            String[] sp = url.split(":");
            if (sp.length >= 2) {
                String number = sp[1];
                Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
                sendIntent.setData(Uri.parse("smsto:" + number));
                return ToastUtils.tryStartActivity(sendIntent);
            }
        }
        return false;
    }

    /**
     * The whole tel URL goes to the dialer. It counts as handled only if an activity starts.
     */
    private boolean handleTel(String url) {
        if (url.startsWith("tel")) {
            String[] sp = url.split(":");
            if (sp.length >= 2) {
                return ToastUtils.tryStartActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
            }
        }
        return false;
    }

    /**
     * Also called by AlWebView.release. Afterwards, callbacks that read webView would find it
     * null.
     */
    void release() {
        interceptors = null;
        if (timeoutChecker != null) {
            timeoutChecker.reset();
            timeoutChecker = null;
        }
        webView = null;
        context = null;
    }

    /**
     * A new set of interceptors clears the handled flag, so each load can be intercepted once
     * more.
     */
    void setInterceptors(JsBridge... interceptors) {
        this.interceptors = interceptors;
        interceptHandled = false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Logger2.log("++++++  onPageFinished: %s", url);
        if (!view.getSettings().getLoadsImagesAutomatically()) {
            view.getSettings().setLoadsImagesAutomatically(true);
        }
        if (timeoutChecker != null) {
            // An empty pending address makes a timeout that is still queued do nothing when it
            // runs.
            timeoutChecker.pendingUrl = "";
        }
        view.requestFocus();
        // Reaching the start page wipes earlier history, so back navigation can't leave it.
        if (url.equals(webView.entryUrl)) {
            view.clearHistory();
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Logger2.log(">>>>>>  onPageStarted : %s", url);
        // Stored before the interceptors run, so the timeout check compares against this page.
        currentUrl = url;
        if (handleInterceptors(view, url)) {
            return;
        }
        if (timeoutChecker != null) {
            // Rearming replaces any earlier timeout, so only the newest page is timed.
            timeoutChecker.schedule(url);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String desc, String failingUrl) {
        // This overload acts only below API M, and the request-based overload only at M and up, so
        // each error is handled once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Logger2.log("=====-  onReceivedError: %s, %s, %d", desc, failingUrl, errorCode);
            if (handleInterceptors(view, failingUrl)) {
                return;
            }
            HttpConfig.getClient().reportNetworkError(failingUrl, errorCode);
            if (webView.loadListener != null) {
                view.loadUrl("about:blank");
                webView.loadListener.onLoadError(failingUrl, getNetworkErrorMessage(desc));
            }
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (AndroidVersion.sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
            String url = request.getUrl().toString();

            Logger2.log("++++++  shouldOverrideUrlLoading: %s", url);

            // The order matters: the first handler that returns true wins. For example, "tel:123"
            // opens the dialer before the interceptors are ever asked.
            return handleSms(url)
                    || handleTel(url)
                    || handleMailto(url)
                    || handleApkDownload(view, url)
                    || handleInterceptors(view, url)
                    || super.shouldOverrideUrlLoading(view, request);
        } else {
            return super.shouldOverrideUrlLoading(view, request);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Older entry point for the same chain; it runs on every API level this callback reaches.
        Logger2.log("******  shouldOverrideUrlLoading: %s", url);
        return handleSms(url)
                || handleTel(url)
                || handleMailto(url)
                || handleApkDownload(view, url)
                || handleInterceptors(view, url)
                || super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String url = request.getUrl().toString();
            String desc = error.getDescription().toString();
            int code = error.getErrorCode();
            Logger2.log("======  onReceivedError: %s, %s, %d", desc, url, code);
            if (handleInterceptors(view, url)) {
                return;
            }
            // Common load errors are ignored when ignoreCommonErrors is set
            if (ignoreCommonErrors && (desc.equals("net::ERR_FAILED")
                    || desc.equals("net::ERR_NAME_NOT_RESOLVED")
                    || desc.equals("net::ERR_CONNECTION_ABORTED")
                    || desc.equals("net::ERR_UNKNOWN_URL_SCHEME"))) {
                return;
            }
            // Only main-frame failures blank the page and reach the listener. Subresource errors
            // that are not ignored are still reported below.
            if (request.isForMainFrame() && webView.loadListener != null) {
                view.loadUrl("about:blank");
                webView.loadListener.onLoadError(url, getNetworkErrorMessage(desc));
            }
            HttpConfig.getClient().reportNetworkError(url, code);
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        String url = request.getUrl().toString();
        int code = errorResponse.getStatusCode();
        Logger2.log("======  onReceivedHttpError: %s, %s, %s",
                url, request.getRequestHeaders(), code);
        // Every HTTP error status is reported, including those for subresources. The page itself
        // is left as loaded.
        HttpConfig.getClient().reportHttpError(url, code);
        super.onReceivedHttpError(view, request, errorResponse);
    }

    @Override
    public void onReceivedSslError(final WebView view, final SslErrorHandler handler,
                                   SslError error) {
        // With the global flag set, certificate errors are always accepted without asking the
        // user. Otherwise the user chooses, and the handler gets proceed or cancel.
        if (AppContext.getInstance().ignoreSslErrors) {
            handler.proceed();
        } else {
            // Built with the context passed in when this client was made.
            AlertDialog dialog =
                    new AlertDialog.Builder(context)
                            .setTitle(ResUtils2.stringId("m4399_webview_ssl_error_title"))
                            .setMessage(ResUtils2.stringId("m4399_webview_ssl_error_message"))
                            .setPositiveButton(ResUtils2.stringId("m4399_action_goon"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    handler.proceed();
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(ResUtils2.stringId("m4399_action_cancel"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    handler.cancel();
                                    dialog.dismiss();
                                }
                            })
                            .create();
            dialog.show();
        }
    }

    /**
     * A single Runnable on the main thread marks loads that have not finished after 30 seconds. It
     * watches only one address at a time.
     */
    private class TimeoutChecker implements Runnable {
        private String pendingUrl;        // record the timeout url
        private final Handler handler;

        private TimeoutChecker() {
            handler = new Handler(Looper.getMainLooper());
        }

        void reset() {
            pendingUrl = "";
            // A null token removes every callback and message queued on this handler.
            handler.removeCallbacksAndMessages(null);
        }

        void schedule(String url) {
            // Uses the outer field, not this, which is the same object while the field is set. Any
            // earlier post is removed before the new one is made.
            handler.removeCallbacks(timeoutChecker);
            timeoutChecker.pendingUrl = url;
            handler.postDelayed(timeoutChecker, 30000L);
        }

        @Override
        public void run() {
            // Fires only if the page was not finished or reset, is still the current one, and
            // someone is listening. For example, U started at 0 ms and still pending at 30000 ms
            // is stopped and reported.
            if (!TextUtils.isEmpty(pendingUrl) && pendingUrl.equals(currentUrl)
                    && webView.loadListener != null) {
                // Stop loading first
                webView.stopLoading();
                // Alert the timeout to client
                webView.loadListener.onLoadError(pendingUrl,
                        ResUtils2.getString(ResUtils2.stringId("m4399_network_error_timeout")));
            }
        }
    }
}
