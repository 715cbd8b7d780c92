/*
 * Hosts the web login page and turns its outcome into a LoginWindow result. A known OAuth callback
 * URL is fetched as an AccountResultBase and its user handed on, and a URL containing "sdk_54kf"
 * opens a separate full-screen page. Through WechatSupport the page can start game box OAuth,
 * whose reply GameBoxOauthHandler handles in onActivityResult, or drive the game box download.
 * Backing out past the page's history reports a user cancel.
 */
package cn.m4399.operate.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.Keep;

import cn.m4399.operate.AppUtils;
import cn.m4399.operate.AppUtils2;
import cn.m4399.operate.Callback;
import cn.m4399.operate.DownloadHelper;
import cn.m4399.operate.DownloadTask;
import cn.m4399.operate.ErrorReporter;
import cn.m4399.operate.JsBridge;
import cn.m4399.operate.LoadCallback;
import cn.m4399.operate.Logger2;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.SdkEnterConfigLoader;
import cn.m4399.operate.StatusBarHelper;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.result.ApiResult;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.app.ProgressDialog;

import java.io.File;

import net.Request;
import org.json.JSONObject;

public class LoginWebFragment extends HtmlFragment {

    /**
     * Both are set in isReady from the arguments and used later by doOauthLogin and
     * onActivityResult.
     */
    private GameBoxOauthHandler oauthHandler;
    private String oauthAction;
    /**
     * Created by requestAuthorization; finishWithResult dismisses it, so that path must only run
     * after a request has started.
     */
    private ProgressDialog loadingDialog;

    private void finishWithResult(String url, ApiResult result) {
        // Every web callback outcome, success or failure, goes to the error reporter with its URL,
        // code and message before the login window gets it.
        loadingDialog.dismiss();
        new ErrorReporter().withAction("login.web.calllback")
                .withUrl(url)
                .withStatusCode(result.getCode())
                .withErrorResponse(result.getMessage())
                .report();
        LoginWindow.getInstance().handleResult(result);
        finishActivity2();
    }

    private void requestAuthorization(final String url) {
        loadingDialog = new ProgressDialog(getActivity(), ResUtils2.stringId("m4399_ope_loading"));
        loadingDialog.show();

        // The callback URL itself is requested and parsed as AccountResultBase. A failure goes
        // straight to finishWithResult; a success goes through onAuthError, which attaches the
        // parsed user.
        Request.get().url(url).enqueueAs(AccountResultBase.class, new Callback() {
            @Override
            public void onResult(ApiResult result) {
                if (!result.isSuccess()) {
                    finishWithResult(url, result);
                    return;
                }

                onAuthError(url, result);
            }
        });
    }

    /**
     * The callback's answer is the player who logged in; the login window gets that player.
     */
    private void onAuthError(String url, ApiResult result) {
        finishWithResult(url, new ApiResult(result, ((AccountResultBase) result.getData()).user));
    }

    private void setupWebClients() {
        webView.loadUrlWithInterceptors(entryUrl, new LoadCallback() {
            @Override
            public void onLoadError(String url, String errorMsg) {
                // The base class still handles the load error; this only adds a report with the
                // page URL and user agent.
                LoginWebFragment.super.onLoadError(url, errorMsg);
                new ErrorReporter().withAction("login.web.load_url")
                        .withUrl(url)
                        .withUserAgent(webView.getUserAgent())
                        .withErrorResponse(errorMsg)
                        .report();
            }
        }, new JsBridge() {
            @Override
            public boolean handle(WebView view, String url) {
                // Matching callback URLs are fetched natively by requestAuthorization; this bridge
                // returns true, while the 54kf bridge returns false.
                requestAuthorization(url);
                return true;
            }

            @Override
            public boolean matches(String url) {
                // Only these four callback pages are caught, by URL prefix; any query string after
                // them stays in the URL that is fetched.
                return url.startsWith("https://m.oauth-api.example/openapi/oauth-callback.html")
                        || url.startsWith("https://lct-m.oauth-api.example/openapi/oauth-callback.html")
                        || url.startsWith("https://ot-m.oauth-api.example/openapi/oauth-callback.html")
                        || url.startsWith("https://ext-sdk.oauth-api2.example/openapi/oauth-callback.html");
            }

            @Override
            public boolean test(Object o) {
                return matches((String) o);
            }
        }, new JsBridge() {
            @Override
            public boolean handle(WebView view, String url) {
                HtmlFullScreenFragment54.newBuilder()
                        .setEntryUrl(url)
                        .showFullscreen(getActivity(), OperateActivity.class);
                return false;
            }

            @Override
            public boolean matches(String url) {
                return url.contains("sdk_54kf");
            }

            @Override
            public boolean test(Object o) {
                return matches((String) o);
            }
        });
    }

    @Override
    protected boolean isReady() {
        Bundle arguments = getArguments();
        // A missing key falls back to the game center OAuth action; both values are ready before
        // the base class's check runs.
        oauthAction = arguments.getString("LoginRelayFragment.KEY_ACTION_OAUTH",
                "com.m4399.gamecenter.action.OAUTH");
        oauthHandler = new GameBoxOauthHandler();
        return super.isReady();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Game box replies to request 520, started from doOauthLogin, return here and go to the
        // handler, which reports to the login window and finishes the activity.
        oauthHandler.handleActivityResult(getActivity(), requestCode, resultCode, data);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The page reaches WechatSupport under the name javaWechatLoginSupport.
        webView.addJsInterface(new WechatSupport(), "javaWechatLoginSupport");
        webView.setDownloader(new GameBoxDownloader());

        setupWebClients();
        StatusBarHelper.applyToActivity(getActivity());
    }

    @Override
    public boolean interceptBackPress() {
        // Back walks the web view's history first. Only when there is nothing to go back to is the
        // activity closed and code 18 (user cancelled) sent. Returning true always keeps the
        // default back handling from running.
        if (webView.shouldGoBack(webView.getUrl())) {
            webView.goBack();
        } else {
            finishActivity2();
            LoginWindow.getInstance().handleResult(
                    new ApiResult(18, false,
                            ResUtils2.stringId("m4399_ope_account_login_user_cancelled"))
            );
        }
        return true;
    }

    /**
     * 微信登录支持。
     */
    @Keep
    public class WechatSupport {

        @JavascriptInterface
        public void doOauthLogin() {
            // Starts the game box activity from this fragment, so its reply comes back to this
            // fragment's onActivityResult.
            oauthHandler.startGameBoxOauth(LoginWebFragment.this, oauthAction);
        }

        @JavascriptInterface
        public int getUrlStatus(String url) {
            return DownloadHelper.getOrCreateTask(url, "com.m4399.gamecenter").getStatus();
        }

        @JavascriptInterface
        @Deprecated
        public void startDownloadGameBox() {
            if (!AppUtils.isActivityAlive(getActivity())) {
                return;
            }
            // Hops to the UI thread because JavaScript interface calls arrive on another thread.
            // The loaded entry config's "url" is then shown through a new GameBoxDownloader.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The game box's download address is the SDK entry label's.
                    SdkEnterConfigLoader.loadConfig(new Callback() {
                        @Override
                        public void onResult(ApiResult result) {
                            if (!result.isSuccess() || result.getData() == null) {
                                return;
                            }
                            new GameBoxDownloader().showStatusByUrl(((JSONObject) result.getData()).optString("url"));
                        }
                    });
                }
            });
        }

        @JavascriptInterface
        @Deprecated
        public boolean isGameBoxInstalled() {
            return AppUtils.isGameCenterInstalled();
        }

        @JavascriptInterface
        @Deprecated
        public boolean isWechatInstalled() {
            return AppUtils.isWeChatInstalled();
        }
    }

    private static class GameBoxDownloader extends DownloadHelper {

        @Override
        protected void showStatus(DownloadTask task) {
            int message;
            // The status is read again from the task store by URL, not from the task passed in.
            int status = DownloadHelper.getOrCreateTask(task.getUrl(), "com.m4399.gamecenter").getStatus();
            switch (status) {
                // Status 0 only logs and shows no toast, and 2 toasts running. Status 8 installs
                // the file if it exists and toasts success or open-file by the installer's answer.
                // Any other status starts the task and toasts pending.
                case 0:
                    Logger2.info("game box already download and use it");
                    return;
                case 2:
                    message = ResUtils2.stringId("m4399_download_toast_running");
                    break;
                case 8:
                    // Example: status 8 with the file gone toasts pending, restarts the task and
                    // returns before the shared toast, so only one toast is shown.
                    if (new File(task.getFilePath()).exists()) {
                        message = ResUtils2.stringId(AppUtils2.installApkFromPath(task.getFilePath())
                                ? "m4399_download_toast_success"
                                : "m4399_download_toast_open_file");
                    } else {
                        ToastUtils.show(ResUtils2.stringId("m4399_download_toast_pending"));
                        task.start();
                        return;
                    }
                    break;
                default:
                    task.start();
                    message = ResUtils2.stringId("m4399_download_toast_pending");
                    break;
            }
            ToastUtils.show(message);
        }

        @Override
        public void showStatusByUrl(String url) {
            super.showStatusByUrlAndPath(url, "com.m4399.gamecenter");
        }
    }
}
