/*
 * Shows a password-change warning page in a web dialog and reacts when the page reports success.
 * After each page finishes loading, a script runs through the web view's interceptor-aware loader.
 * A URL containing result=success is caught by the bridge, which opens a confirmation dialog;
 * confirming marks the session active and closes the user center. Load errors are passed to
 * showError and reported. The navigation bar shows the user name, and its return button only
 * dismisses this dialog.
 */
package app.dialog2;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;

import cn.m4399.operate.account.LoginFlow;
import cn.m4399.operate.SecurityChecker;
import cn.m4399.operate.LoadCallback;
import cn.m4399.operate.CastGuard;
import cn.m4399.operate.extension.index.WindowHelper;
import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.support.app.BaseDialog.BaseDialogBuilder;
import cn.m4399.operate.support.app.MessageDialog;
import cn.m4399.operate.support.app.NavigationBar;
import cn.m4399.operate.support.component.webview.AlWebViewClient;
import cn.m4399.operate.JsBridge;
import cn.m4399.operate.Callback;
import cn.m4399.operate.ErrorReporter;

import cn.m4399.operate.result.ApiResult;

public class ChangePwdWarnDialog extends ViceDialog {
    private final String userName;

    /**
     * Passes a fresh builder to the ViceDialog constructor, which adds the layout, width, theme
     * and cancel settings to it.
     */
    public ChangePwdWarnDialog(Activity activity, String url, String userName, boolean fullScreen) {
        super(activity, url, new BaseDialogBuilder(), fullScreen);
        this.userName = userName;
    }

    @Override
    protected void initData() {
        super.initData();
        // The callback is registered through SecurityChecker rather than held by this dialog. It
        // always dismisses the dialog first. Codes 606 to 609 go to LoginFlow.handleBindError with
        // the registry's activity, and any other code shows its message as a toast.
        SecurityChecker.listen(new Callback() {
            @Override
            public void onResult(ApiResult apiResult) {
                CastGuard.rejectNonNull(apiResult.payload());
                ChangePwdWarnDialog.this.dismiss();
                if (apiResult.code() == 606 || apiResult.code() == 607 || apiResult.code() == 608 || apiResult.code() == 609) {
                    LoginFlow.handleBindError(ProviderRegistry.getInstance().getActivity(), apiResult.code(), apiResult.message());
                } else {
                    ToastUtils.show(apiResult.message());
                }
            }
        });
        // Replaces the web view client, so every finished page, including later navigations,
        // triggers the script call below.
        this.webView.setWebViewClient(new AlWebViewClient(getContext(), this.webView) {
            @Override
            public void onPageFinished(WebView view, String pageUrl) {
                super.onPageFinished(view, pageUrl);
                ChangePwdWarnDialog.this.webView.loadUrlWithInterceptors("javascript:window.TimeoutCheck.checkResponse(document.body.innerHTML);", new LoadCallback() {
                    @Override
                    public void onLoadError(String url, String response) {
                        // Uses the inherited showError, then builds an ErrorReporter with the
                        // failing URL, the web view's user agent and the response.
                        ChangePwdWarnDialog.super.showError(url, response);
                        new ErrorReporter().withUrl(url).withUserAgent(ChangePwdWarnDialog.this.webView.getUserAgent()).withErrorResponse(response).report();
                    }
                }, new JsBridge() {
                    @Override
                    public boolean handle(WebView interceptedView, String url) {
                        // Shows a dialog on the owner activity that has only a confirm button and
                        // the change-password warning string as its title, and then returns true.
                        new MessageDialog(ChangePwdWarnDialog.this.getOwnerActivity(), new BaseDialogBuilder().setPositiveButtonRes(ResUtils2.string("m4399_ope_confirm"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirming closes the message dialog, sets the login session
                                // active and closes the user center on the owner activity.
                                dialog.dismiss();
                                LoginFlow.setSessionActive(true);
                                WindowHelper.closeUserCenter(ChangePwdWarnDialog.this.getOwnerActivity());
                            }
                        }).setTitleRes(ResUtils2.string("m4399_ope_uc_change_pwd_warning_msg"))).show();
                        return true;
                    }

                    @Override
                    public boolean matches(String url) {
                        // This is a plain substring test, so result=success anywhere in the URL,
                        // including the query or fragment, matches.
                        return url.contains("result=success");
                    }

                    @Override
                    public boolean test(Object o) {
                        // Casts the argument to String, so a non-String input throws
                        // ClassCastException.
                        return matches((String) o);
                    }
                });
            }
        });
        new NavigationBar(findViewById(ResUtils2.id("m4399_ope_id_container"))).setTitle(this.userName).setReturnListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChangePwdWarnDialog.this.dismiss();
            }
        });
    }
}
