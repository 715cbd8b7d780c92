package cn.m4399.operate.support.app;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewStub;
import android.webkit.WebView;

import cn.m4399.operate.JsBridge;
import cn.m4399.operate.LoadCallback;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.AlWebViewClient;

/**
 * Base dialog which shows a web page, with an optional navigation bar.
 */
public abstract class WebDialog extends BaseDialog implements LoadCallback {
  protected final String url;
  protected AlWebView webView;
  protected View errorView;
  private final int navStyle;
  private NavigationBar navBar;

  /**
   * Create a new instance of {@link WebDialog}.
   *
   * @param activity   the parent activity.
   * @param url        the url which you want to show.
   * @param navStyle   0: navigation bar outside the web view, titled from the config, 1: navigation
   *                   bar inside the web view, other: no navigation bar, the dialog shows the title.
   * @param config     the dialog settings.
   */
  public WebDialog(Activity activity, String url, int navStyle,
      BaseDialogBuilder config) {
    super(activity, config);
    this.url = url;
    this.navStyle = navStyle;
  }

  private NavigationBar createNavBar() {
    // Style 0 inflates the outside stub and takes the title from the config; style 1 inflates the
    // inside stub and keeps its own title.
    boolean isBlankBar = navStyle == 0 || navStyle == 1;
    if (isBlankBar) {
      boolean withNavBar = navStyle == 1;
      ViewStub stub = (ViewStub) findViewById(
          ResUtils2.id(withNavBar ? "m4399_webview_stub_inside_nav" : "m4399_webview_stub_outside_nav"));
      stub.inflate();

      NavigationBar nb = new NavigationBar(findViewById(ResUtils2.id("m4399_navigation_bar")));

      if (!withNavBar) {
        if (config.title != null) nb.setTitle(config.title);
        // When both title and titleRes are set, the resource is applied second and wins.
        if (config.titleRes > 0) nb.setTitle(config.titleRes);
      }

      return nb;
    } else {
      // The dialog title only works in no-nav-bar state.
      if (config.title != null) setTitle(config.title);
      if (config.titleRes > 0) setTitle(config.titleRes);

      // The blank bar ignores listeners, so later calls from page callbacks are harmless.
      return new NavigationBar.BlankNavigationBar(getContext());
    }
  }

  @Override protected void initViews() {
    applyWidth();
  }

  @Override protected void initData() {
    // The nav bar must exist before the page client is set, since onPageFinished uses it.
    navBar = createNavBar();

    webView = (AlWebView) findViewById(ResUtils2.id("m4399_webview_parent"));
    webView.setWebViewClient(new AlWebViewClient(getContext(), webView) {
      @Override public void onPageFinished(WebView view, String url) {
        // Supplement the return and close button.
        if (webView.shouldGoBack(url)) {
          navBar.setReturnListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
              webView.goBack();
            }
          }).setCloseListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
              closeDialog();
            }
          });
        } else {
          bindNavReturn();
        }

        // The super call runs after the listeners are bound.
        super.onPageFinished(view, url);
      }
    });

    webView.loadUrlWithInterceptors(url, this, getPlugins());
  }

  /**
   * Sub class can override it to supply js bridges. None by default.
   */
  protected JsBridge[] getPlugins() {
    return new JsBridge[0];
  }

  @Override public void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    // Destroy the web view when detached.
    WebView nativeWebView = (WebView) webView.findViewById(ResUtils2.id("m4399_native_webview"));
    if (null != nativeWebView) {
      nativeWebView.destroy();
    }
  }

  private void bindNavReturn() {
    navBar.setReturnListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        closeDialog();
      }
    });
  }

  protected void closeDialog() {
    dismiss();
  }

  @Override public void onLoadError(String url, String message) {
    showError(url, message);
  }

  public void showError(String errorCode, String message) {
    // The error stub can inflate only once, so the inflated view is kept and reused on later
    // errors.
    if (errorView == null) {
      // Styles
      ViewStub vsError = (ViewStub) findViewById(ResUtils2.id("m4399_webview_stub_error_view"));
      errorView = vsError.inflate();
    }

    errorView.setVisibility(View.VISIBLE);
    webView.setVisibility(View.GONE);

    // On error, return closes the dialog instead of navigating back.
    bindNavReturn();

    final View container = errorView.findViewById(ResUtils2.id("m4399_webview_error_view_container"));
    container.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        retryLoad();
      }
    });

    // Tapping the header opens system settings, for example to fix network access.
    final View settings = errorView.findViewById(ResUtils2.id("m4399_webview_error_view_header"));
    settings.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        getContext().startActivity(new Intent(Settings.ACTION_SETTINGS));
      }
    });
  }

  protected void retryLoad() {
    // Style back.
    webView.setVisibility(View.VISIBLE);
    errorView.setVisibility(View.GONE);

    // Clearing history keeps the failed attempt out of the back stack.
    webView.loadUrlAndClearHistory(url);
  }
}
