/*
 * Shows a web page in an AlWebView, either as a page inside an AbsActivity or as a dialog.
 * HtmlFragmentBuilder packs the navigation mode, entry URL and title into an arguments Bundle,
 * then launches an AbsActivity subclass with this fragment class, or another one, as its entry.
 * onCreate reads the arguments through isReady and sets the dialog style. initViews builds the
 * navigation bar and the web clients, and onViewCreated loads the entry URL with the bridges from
 * getJsBridges. After each finished page, the nav bar's return and close listeners are rebound,
 * and load errors bring up a lazily inflated error view offering a retry or the system settings.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.webkit.WebView;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.Callback;
import cn.m4399.operate.JsBridge;
import cn.m4399.operate.LoadCallback;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.AlWebViewClient;
import cn.m4399.operate.support.component.webview.FileChooseWebChromeClient;
import cn.m4399.operate.result.ApiResult;

/**
 * General fragment for html page.
 */
public class HtmlFragment extends AbsFragment implements LoadCallback {
    /**
     * Dismiss navigation bar.
     */
    private static final int NAV_MODE_HIDE_ALL = 2;
    /**
     * Bind resources to inside navigation bar.
     */
    private static final int NAV_MODE_INSIDE = 1;
    /**
     * Bind resources to default navigation bar.
     */
    private static final int NAV_MODE_OUTSIDE = 0;
    /**
     * Read from the arguments in isReady, defaulting to 0, and passed to the web view in
     * initViews.
     */
    protected int progressStyle;

    protected NavigationBar navBar;
    protected AlWebView webView;
    protected View errorView;

    /**
     * ChromeClient to support file uploading.
     */
    protected FileChooseWebChromeClient chromeClient;
    /**
     * Empty string when the arguments lack the key, null when there are no arguments; it is used
     * as the first URL loaded and again on retry.
     */
    protected String entryUrl;

    public static HtmlFragmentBuilder builder() {
        return new HtmlFragmentBuilder();
    }

    @Override
    public boolean interceptBackPress() {
        return false;
    }

    /**
     * No arguments gives NAV_MODE_HIDE_ALL, while arguments without the key give NAV_MODE_OUTSIDE.
     * A builder that never calls setNavigation therefore gets the outside bar. Any other mode
     * value also gets a BlankNavigationBar, so navBar is never null.
     */
    private NavigationBar createNavBar() {
        // Nav bar mode.
        int mode = getArguments() != null ?
                getArguments().getInt("HtmlFragment.KEY_NAVIGATION", NAV_MODE_OUTSIDE)
                : NAV_MODE_HIDE_ALL;
        boolean shouldInflateNavigation = mode == NAV_MODE_OUTSIDE || mode == NAV_MODE_INSIDE;

        if (shouldInflateNavigation) {
            // Inflate navigation bar and set custom title.
            ViewStub navigation = (ViewStub) findView(ResUtils2.id(mode == NAV_MODE_INSIDE
                    ? "m4399_webview_stub_inside_nav" : "m4399_webview_stub_outside_nav"));
            // The stub chosen for the mode must exist in the layout, because its result is
            // dereferenced without a check.
            navigation.inflate();

            NavigationBar nvb = new NavigationBar(rootView);

            String title = getTitle();
            // Only the outside bar receives the title; the inside bar keeps whatever its layout
            // shows.
            if (mode == NAV_MODE_OUTSIDE && !TextUtils.isEmpty(title)) {
                nvb.setTitle(title);
            }

            return nvb;
        }
        return new NavigationBar.BlankNavigationBar(getContext());
    }

    /**
     * Makes the return button run onRetry, which closes the page as a dialog or goes back in the
     * host.
     */
    private void bindRetry() {
        navBar.setReturnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRetry();
            }
        });
    }

    @Override
    public void onLoadError(String url, String content) {
        // Lazy inflation.
        if (errorView == null) {
            // ViewStub.inflate removes the stub from the hierarchy, so the inflated view is cached
            // here and a second error reuses it.
            ViewStub errorStub = (ViewStub) findView(ResUtils2.id("m4399_webview_stub_error_view"));
            errorView = errorStub.inflate();
        }
        // Show error view.
        errorView.setVisibility(View.VISIBLE);
        // Hide web main view.
        webView.setVisibility(View.GONE);
        // Nav bar return button, make it available too.
        bindRetry();
        // Error view's control:
        // Click the empty area, retry.
        errorView.findViewById(ResUtils2.id("m4399_webview_error_view_container"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Show the web view and close the error view.
                        webView.setVisibility(View.VISIBLE);
                        errorView.setVisibility(View.GONE);

                        // Retries from entryUrl, not from the URL that failed.
                        webView.loadUrlAndClearHistory(entryUrl);
                    }
                });
        // Click the pointer on top, open setting (enable network).
        errorView.findViewById(ResUtils2.id("m4399_webview_error_view_header"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the system Settings screen so the user can turn on networking.
                        startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
                    }
                });
    }

    @Override
    protected int getLayoutId() {
        return ResUtils2.layout("m4399_ope_support_fragment_html");
    }

    /**
     * Called from onCreate and again from AbsFragment.onCreateView, and reads the arguments each
     * time. When the provider is not ready, the fields stay unset and AbsFragment finishes the
     * host.
     */
    @Override
    protected boolean isReady() {
        // Provider should be ready before displaying any views.
        if (!ProviderRegistry.getInstance().isApplicationReady()) {
            return false;
        }

        if (getArguments() != null) {
            progressStyle = getArguments().getInt("HtmlFragment.kEY_PROGRESS_STYLE", 0);
            entryUrl = getArguments().getString("HtmlFragment.KEY_ENTRY_URL", "");
        }

        return true;
    }

    @Override
    protected void initViews() {
        // navBar must exist before the web view client is set, because onPageFinished binds
        // listeners on it.
        navBar = createNavBar();

        webView = (AlWebView) findView(ResUtils2.id("m4399_webview_parent"));
        webView.setProgressStyle(progressStyle);
        webView.setWebViewClient(new AlWebViewClient(getContext(), webView) {
            @Override
            public void onPageFinished(WebView view, String url) {
                // When shouldGoBack is true, return steps back in web history and close leaves the
                // page. Otherwise return leaves the page.
                if (webView.shouldGoBack(url)) {
                    navBar.setReturnListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            webView.goBack();
                        }
                    }).setCloseListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // close this page.
                            onRetry();
                        }
                    });
                } else {
                    bindRetry();
                }

                super.onPageFinished(view, url);
            }
        });

        // Kept in a field so onActivityResult can pass file-chooser results back to it.
        chromeClient = new FileChooseWebChromeClient(this, webView);
        webView.setWebChromeClient(chromeClient);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        chromeClient.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the arguments.
        isReady();

        // DialogFragment needs setStyle before its dialog is created, which is why it runs here in
        // onCreate.
        setStyle(STYLE_NORMAL, AppContext.defaultTheme());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Used only when the fragment is shown as a dialog: the dialog cannot be cancelled, and it
        // uses the shared window animation.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCancelable(false);

        Window window = dialog.getWindow();
        // Animations.
        if (window != null) {
            window.setWindowAnimations(AppContext.animationConfig().windowAnim);
        }

        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            // Destroys the inner native WebView, found by id inside AlWebView, once the fragment
            // itself is destroyed.
            WebView nativeView = webView.findViewById(ResUtils2.id("m4399_native_webview"));
            if (nativeView != null) {
                nativeView.destroy();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so a recreated view inflates its own error view instead of reusing one from the
        // old hierarchy.
        errorView = null;
    }

    /**
     * The URL is loaded here, after initViews has installed both clients, with this fragment
     * receiving load callbacks.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Load url and inject java bridges via webView.
        webView.loadUrlWithInterceptors(entryUrl, this, getJsBridges());
    }

    /**
     * Replaces the client set in initViews with one that handles finished pages the same way and
     * also reports ApiResult.SUCCESS to the callback on every page start. Does nothing when views
     * are not created yet or the callback is null.
     */
    protected void attachWebViewClient(final Callback callback) {
        if (webView == null || callback == null) {
            return;
        }

        webView.setWebViewClient(new AlWebViewClient(getContext(), webView) {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (webView.shouldGoBack(url)) {
                    navBar.setReturnListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            webView.goBack();
                        }
                    }).setCloseListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // close this page.
                            onRetry();
                        }
                    });
                } else {
                    bindRetry();
                }

                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Notify the callback that a page started loading.
                callback.onResult(ApiResult.SUCCESS);
            }
        });
    }

    /**
     * Subclasses override this to expose bridges to the page; by default none are injected.
     */
    protected JsBridge[] getJsBridges() {
        return new JsBridge[0];
    }

    /**
     * As a dialog the fragment dismisses itself. Otherwise it goes back through the host, which
     * reaches AbsActivity.onBackPressed.
     */
    protected void onRetry() {
        if (getDialog() != null) {
            dismiss();
        } else {
            goBack();
        }
    }

    /**
     * The args Bundle becomes the fragment's arguments through AbsActivity's pass-through extra.
     */
    public static class HtmlFragmentBuilder {
        protected final Bundle args;
        protected Class<?> fragmentClass;

        protected HtmlFragmentBuilder() {
            // Default fragment.
            fragmentClass = HtmlFragment.class;
            args = new Bundle();
        }

        /**
         * Set the navigation mode, {@link HtmlFragment#NAV_MODE_OUTSIDE} when not set.
         *
         * @param navMode {@link HtmlFragment#NAV_MODE_OUTSIDE}<br>
         *                {@link HtmlFragment#NAV_MODE_INSIDE}<br>
         *                {@link HtmlFragment#NAV_MODE_HIDE_ALL}
         * @return this builder.
         */
        public HtmlFragmentBuilder setNavigation(int navMode) {
            args.putInt("HtmlFragment.KEY_NAVIGATION", navMode);
            return this;
        }

        public HtmlFragmentBuilder setEntryUrl(String url) {
            args.putString("HtmlFragment.KEY_ENTRY_URL", url);
            return this;
        }

        public HtmlFragmentBuilder setFragmentClass(Class<?> clazz) {
            this.fragmentClass = clazz;
            return this;
        }

        /**
         * Both title setters share AbsFragment's title key, so the last call wins; an Integer is
         * read as a resource id, a String as text.
         */
        public HtmlFragmentBuilder setTitleRes(Integer resId) {
            args.putInt("AbsFragment.KEY_FRAGMENT_TITLE", resId);
            return this;
        }

        public HtmlFragmentBuilder setTitleText(String name) {
            args.putString("AbsFragment.KEY_FRAGMENT_TITLE", name);
            return this;
        }

        /**
         * A theme of 0 leaves the activity's own theme, because AbsActivity skips setTheme for 0.
         */
        public void show(Activity parent, int theme, Class<?> activityClass) {
            AbsActivity.newLauncher(parent, activityClass).setEntryFragment(fragmentClass)
                    .setThemeId(theme).setExtras(args).start();
        }

        public void showFullscreen(Activity parent, Class<?> activityClass) {
            // Uses the platform's full-screen, no-title theme.
            show(parent, android.R.style.Theme_Black_NoTitleBar_Fullscreen, activityClass);
        }
    }
}
