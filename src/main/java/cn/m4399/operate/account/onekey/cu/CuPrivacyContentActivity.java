/*
 * Shows one privacy protocol in a WebView. The title and the URL come from intent extras, with a
 * string resource as the fallback URL; the layout and transition animations come from the
 * CuLoginParams UI config in OneKeyContext, so those params must be set before this activity
 * starts. The page stays hidden while it loads and a progress bar tracks the load; on destroy, the
 * history, form data, cache and all cookies are cleared.
 */
package cn.m4399.operate.account.onekey.cu;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import cn.m4399.operate.ClickItems;
import cn.m4399.operate.ResUtils2;

import onekey.OneKeyContext;

/**
 * 隐私协议界面
 *
 * 该界面主要显示：隐私协议的相关内容。
 */
public class CuPrivacyContentActivity extends FragmentActivity {
    //初始化webview
    private void initWebView() {
        // 顶部标题
        TextView title = (TextView) findViewById(ResUtils2.id("ct_account_webview_title"));
        // Without the extra, the title the layout already has stays.
        if (getIntent() != null && getIntent().getStringExtra("UcPrivacyContentActivity.KEY_TITLE") != null) {
            title.setText(getIntent().getStringExtra("UcPrivacyContentActivity.KEY_TITLE"));
        }
        bindClick(ResUtils2.id("ct_account_webview_return"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        final WebView webView = (WebView) findViewById(ResUtils2.id("ct_account_webview"));
        //设置加载进度条及页面显示状态
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // The bar is found again on each progress callback; its id must be in the privacy
                // layout.
                final ProgressBar progressBar =
                        (ProgressBar) findViewById(ResUtils2.id("ct_account_progressbar_gradient"));
                // At 100 the bar shows full, then hides after 400 ms so the full bar is seen
                // briefly; any lower value shows it again.
                if (progress == 100) {
                    progressBar.setProgress(progress);
                    progressBar.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                        }
                    }, 400);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(progress);
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The WebView stays hidden from load start to finish, so a half-drawn page is
                // never shown.
                webView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                webView.setVisibility(View.VISIBLE);
            }
        });
        //以下代码设置WebSettings,开启java Script,和缓存,还有内容适应
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setAllowFileAccess(false);
        ws.setAllowContentAccess(true);
        ws.setDatabaseEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setUseWideViewPort(true);
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        //load html by url
        String url = getIntent() != null && getIntent().getStringExtra("UcPrivacyContentActivity.KEY_ENTRY") != null
                ? getIntent().getStringExtra("UcPrivacyContentActivity.KEY_ENTRY")
                : getString(ResUtils2.string("m4399_login_privacy_protocol_unicom"));
        webView.loadUrl(url);
    }

    /**
     * The id must be in the layout; findViewById returning null here ends in a
     * NullPointerException.
     */
    private void bindClick(int id, View.OnClickListener listener) {
        View v = findViewById(id);
        v.setClickable(true);
        v.setFocusable(true);
        v.setOnClickListener(listener);
    }

    private ClickItems uiConfig() {
        // The config is read again on every call; the cast needs CuLoginParams in OneKeyContext.
        return ((CuLoginParams) OneKeyContext.getInstance().params()).getUiConfig();
    }

    @Override
    public void finish() {
        super.finish();
        // Both animations are read from the same config the login page uses.
        overridePendingTransition(uiConfig().enterAnim(), uiConfig().exitAnim());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(uiConfig().privacyLayout());
        initWebView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The view is still found after super.onDestroy, because the content view stays attached.
        WebView webView = (WebView) findViewById(ResUtils2.id("ct_account_webview"));
        webView.clearHistory();
        webView.clearFormData();
        webView.clearCache(true);
        CookieManager cm = CookieManager.getInstance();
        // Cookie acceptance stays on for later WebViews, while the session cookies and all stored
        // cookies are removed.
        cm.setAcceptCookie(true);
        cm.removeSessionCookie();
        cm.removeAllCookie();
    }
}
