/*
 * Bridges the user-centre web page to native code. Script calls these methods to read account,
 * device, game or SDK state as JSON strings, or to start native flows such as side windows, face
 * verification, account switching, binding and logout dialogs. Most calls that open dialogs or
 * windows are posted to the activity's UI thread, while plain lookups return directly on the
 * calling thread. Results of asynchronous flows go back to the page by invoking named JavaScript
 * functions on the held web view, often the personal-settings refresh. Face-verification status
 * dialogs send every button action through one dispatcher, setOnClick.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.webkit.JavascriptInterface;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import app.display.OrientationSensor;
import app.display.UserDialogObserver;
import app.dialog.FullscreenImageDialog;
import cn.m4399.operate.ActionLauncher;
import cn.m4399.operate.AndroidVersion;
import cn.m4399.operate.AppContext;
import cn.m4399.operate.AppUtils;
import cn.m4399.operate.AppUtils2;
import cn.m4399.operate.Callback;
import cn.m4399.operate.ContainerHelper;
import cn.m4399.operate.DelayCouponTracker;
import cn.m4399.operate.DeviceInfo;
import cn.m4399.operate.Stats;
import cn.m4399.operate.ActivityLauncher2;
import cn.m4399.operate.ExitCallback;
import cn.m4399.operate.GameExitNotifier;
import cn.m4399.operate.Logger2;
import cn.m4399.operate.PayListener;
import cn.m4399.operate.PayManager;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.SoftInputHelper;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.account.LoginFlow;
import cn.m4399.operate.account.LoginResultChecks;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.ics.CustomerServiceFragment;
import cn.m4399.operate.extension.person.BindPhoneDialog;
import cn.m4399.operate.extension.person.CancelAccountHtmlDialog;
import cn.m4399.operate.extension.person.NewBindIdCardFragment;
import cn.m4399.operate.main.authenticate.AuthLauncher;
import cn.m4399.operate.provider.OperateCode;
import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.app.MessageDialog;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.component.webview.AlWebView;

import facedialog.ButtonInfo;
import facedialog.FaceVerifyDialog;
import facedialog.FaceVerifyHelper;
import facedialog.FaceVerifyInfo;

import app.dialog2.ChangePwdWarnDialog;
import app.dialog2.ViceDialog;

import cn.m4399.operate.result.ApiResult;

import net.HttpConfig;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

@Keep
public class UserCenterJsInterface {
    /**
     * Activity whose UI thread receives the posted work and which hosts the dialogs and screens
     * opened here.
     */
    private final Activity activity;
    /**
     * Host dialog: openNewWindow ignores requests while it is null or hidden, sdk reads its window
     * sizes, and switchAccount dismisses it after a successful switch.
     */
    private final Dialog dialog;
    private final AlWebView alWebView;
    /**
     * Opaque id that is echoed back to the page as the cid field of sdk().
     */
    private final String cid;
    /**
     * Told of success when the page asks to hide its placeholder.
     */
    private final Callback listener;

    public UserCenterJsInterface(Activity activity, @NonNull AlWebView alWebView,
                                 Dialog dialog, String cid, Callback listener) {
        this.activity = activity;
        this.alWebView = alWebView;
        this.dialog = dialog;
        this.cid = cid;
        this.listener = listener;
    }

    @JavascriptInterface
    public String sync(String coupon) throws JSONException {
        DelayCouponTracker delayTab = ProviderRegistry.getInstance().getHostInfo();
        JSONObject couponJsonObj = new JSONObject(coupon);
        Iterator<String> iterator = couponJsonObj.keys();

        while (iterator.hasNext()) {
            String key = iterator.next();
            delayTab.getCoupons().put(ProviderRegistry.getInstance().getUserModel().uid + "-" + key,
                    couponJsonObj.getInt(key));
            delayTab.resume();
        }
        return delayTab.getCoupons().toString().replaceAll(
                ProviderRegistry.getInstance().getUserModel().uid + "-", "");
    }

    @JavascriptInterface
    public void setShowSphere(final boolean show, String displayTime) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProviderRegistry.getInstance().getPayProvider().setShowSphere(show, displayTime);
            }
        });
    }

    @JavascriptInterface
    public boolean getShowSphere() {
        return ProviderRegistry.getInstance().getPayProvider().isShowSphere();
    }

    @JavascriptInterface
    public String user() throws JSONException {
        UserModel um = ProviderRegistry.getInstance().getUserModel();
        return new JSONStringer().object()
                .key("uid").value(um.uid)
                .key("accessToken").value(um.accessToken)
                .key("state").value(um.state)
                .key("avatar").value(um.avatar)
                .key("nick").value(um.nick)
                .key("name").value(um.name)
                .key("server").value(um.server)
                .key("accountType").value(Prefs.getString("key_login_type", "4399"))
                .key("vipLevel").value(um.level)
                .endObject()
                .toString();
    }

    @JavascriptInterface
    public String gameBox() throws JSONException {
        return new JSONStringer().object()
                .key("installed").value(AppUtils.isGameCenterInstalled())
                .key("udid").value(ProviderRegistry.getInstance().getStoredUdid())
                .key("versionName").value(AppUtils2.getGameBoxVersionName())
                .key("versionCode").value(AppUtils2.getGameBoxVersionCode())
                .endObject()
                .toString();
    }

    @JavascriptInterface
    public void closeNewWindow() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WindowHelper.sendCloseVice(activity);
            }
        });
    }

    @JavascriptInterface
    public void openNewWindow(String jsonString) throws JSONException {
        // The JSON is parsed on the calling bridge thread, so malformed input throws JSONException
        // to the script before anything is posted. Missing fields fall back to empty strings and
        // false.
        final JSONObject jsonObject = new JSONObject(jsonString);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A side window opens only while the host dialog is still showing. Requests that
                // arrive after it has closed are dropped.
                if (dialog == null || !dialog.isShowing()) {
                    return;
                }

                String title = jsonObject.optString("title");
                String url = jsonObject.optString("url");
                boolean showNavigationBar = jsonObject.optBoolean("showNavigationBar");
                boolean closeVisibility = jsonObject.optBoolean("closeVisibility");
                // Any current side window is asked to close before the new one is shown. A title
                // bar is built only when showNavigationBar is true.
                WindowHelper.sendCloseVice(activity);
                (showNavigationBar
                        ? new ViceDialog(activity, url,
                        new BaseDialog.BaseDialogBuilder().setTitle(title), closeVisibility)
                        : new ViceDialog(activity, url,
                        closeVisibility))
                                .show();
            }
        });
    }

    @JavascriptInterface
    public void hideWindow() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WindowHelper.closeUserCenter(activity);
            }
        });
    }

    @JavascriptInterface
    public void hidePlaceholder() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onResult(ApiResult.SUCCESS);
                WindowHelper.setPlaceholderVisibility(dialog, View.GONE);
            }
        });
    }

    @JavascriptInterface
    public void openFullscreenVideo(@NonNull final String videoUrl) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AbsActivity.newLauncher(activity, OperateActivity.class)
                        .setEntryFragment(CompatibilityFullscreenVideoFragment.class)
                        .putExtra("VIDEO_URL", videoUrl)
                        .start();
            }
        });
    }

    @JavascriptInterface
    public void openFullscreenImg(@NonNull final String imageUrl) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new FullscreenImageDialog(activity, alWebView.getUrl(), imageUrl).show();
            }
        });
    }

    @JavascriptInterface
    public String lookupUrl(String key) {
        return HttpConfig.getClient().resolveUrl(key);
    }

    @JavascriptInterface
    public void reportDomain(String url, int status) {
        HttpConfig.getClient().reportNetworkError(url, status);
    }

    @JavascriptInterface
    public String device() throws JSONException {
        return new JSONStringer().object()
                .key("model").value(Build.MODEL)
                .key("version").value(AndroidVersion.versionName)
                .key("api").value(Build.VERSION.SDK_INT)
                .key("network").value(AndroidVersion.networkType())
                .endObject()
                .toString();
    }

    @JavascriptInterface
    public String game() throws JSONException {
        PayManager.getInstance().resetPay();
        // 返回游戏信息
        return new JSONStringer().object()
                .key("union").value("")
                .key("key").value(DeviceInfo.getInstance().getConfig().getGameKey())
                .key("gameName").value(ProviderRegistry.getInstance().getLegacyConfig().getGameName())
                .endObject()
                .toString();
    }

    @JavascriptInterface
    public String sdk() throws JSONException {
        boolean orientation = ProviderRegistry.getInstance().getPayProvider().isPortrait();
        // Close-area sizes depend on orientation: portrait is 64 dp wide by 20 dp high, landscape
        // is 16 dp by 48 dp. They are converted to pixels here and back to dp below.
        int subtractWidth = (orientation ? ResUtils2.dpToPx(64f) : ResUtils2.dpToPx(16f));
        int closeHeight = (orientation ? ResUtils2.dpToPx(20f) : ResUtils2.dpToPx(48f));
        String couponSource;

        // No pay-flow coupon selector (recharge.coupon.CouponSelectorDialog) exists to host this
        // interface: only the user centre and its side pages do, so the source is the general one.
        if (false /* dialog instanceof CouponSelectorDialog */) {
            couponSource = ResUtils2.getString(ResUtils2.stringId("m4399_ope_could_game_coupon_pay"));
        } else {
            couponSource = ResUtils2.getString(ResUtils2.stringId("m4399_ope_could_game_coupon_general"));
        }
        JSONStringer jsonStringer = new JSONStringer().object()
                .key("isPortrait").value(orientation)
                .key("source").value(couponSource)
                .key("device").value(ProviderRegistry.getInstance().getUid())
                .key("env").value(ProviderRegistry.getInstance().getEncryptedUid())
                .key("versionName").value(AppUtils2.getCachedSerial())
                .key("versionCode").value(AppUtils2.getCachedSdkInt())
                .key("ua").value(AppContext.getInstance().getUserAgent())
                .key("screenRecordSupport").value(ContainerHelper.isShowing())
                .key("cid").value(cid);
        // Size fields are added only on API 23 (M) and above, so older devices get none of them.
        // Example in portrait: a window dimension of w px becomes pxToDp(2w). width and viceWidth
        // then subtract pxToDp(2 × dpToPx(64)), which is about 128 dp and is also the value
        // reported as closeWidth.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // Window sizes are reported at twice their converted value
            jsonStringer.key("width").value(ResUtils2.pxToDp(WindowHelper.getWindowDimension(dialog.getWindow(), "width") * 2) - ResUtils2.pxToDp(subtractWidth * 2))
                    .key("height").value(ResUtils2.pxToDp(WindowHelper.getWindowDimension(dialog.getWindow(), "height") * 2))
                    .key("mainWidth").value(ResUtils2.pxToDp(WindowHelper.getWindowDimension(dialog.getWindow(), "left") * 2))
                    .key("viceWidth").value(ResUtils2.pxToDp(WindowHelper.getWindowDimension(dialog.getWindow(), "viceWidth") * 2) - ResUtils2.pxToDp(subtractWidth * 2))
                    .key("closeWidth").value(ResUtils2.pxToDp(subtractWidth * 2))
                    .key("closeHeight").value(ResUtils2.pxToDp(closeHeight * 2));
        }
        return jsonStringer.endObject().toString();
    }

    @JavascriptInterface
    public boolean supportSensor() {
        return OrientationSensor.isReady();
    }

    @JavascriptInterface
    public void log(String keyword, String message) {
        Logger2.log("%s, %s", keyword, message);
    }

    @JavascriptInterface
    public void performAction(String jsonString) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonString);
        ActionLauncher.ActionConfig action = new ActionLauncher.ActionConfig();
        action.parse(jsonObject);
        ActionLauncher.start(activity, action);
    }

    @JavascriptInterface
    public void actionSettings() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
            }
        });
    }

    @JavascriptInterface
    public void faceVerify(final String callbackName) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgressDialog loading = ProgressDialog.showProgress(activity,
                        ResUtils2.stringId("m4399_ope_loading"));
                ProviderRegistry.getInstance().getLegacyConfig().loadConfig(activity, new Callback() {
                    @Override
                    public void onResult(final ApiResult result) {
                        // The loading dialog is dismissed before either branch runs, so it does
                        // not stay up after a result.
                        loading.dismiss();

                        if (!result.isSuccess()) {
                            alWebView.invokeJsMethod(callbackName, 1, result.getMessage());
                            return;
                        }
                        FacePlusPlusHandler.realVerify(activity, new PayListener() {
                            @Override
                            public void onResult(int state, String msg) {
                                // The page hears the raw state first. Then any state other than
                                // OperateCode.SUCCESS maps to the fail status dialog.
                                alWebView.invokeJsMethod(callbackName, state, msg);
                                // The player sees the status dialog of the verification's result.
                                fVStatusHandle((state == OperateCode.SUCCESS
                                        ? FaceVerifyHelper.FaceStatus.success : FaceVerifyHelper.FaceStatus.fail).name());
                            }
                        });
                    }
                });
            }
        });
    }

    @JavascriptInterface
    public void authenticate(final String callbackName) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AuthLauncher().authenticate(activity, new PayListener() {
                    @Override
                    public void onResult(int state, String msg) {
                        alWebView.invokeJsMethod(callbackName, state, msg);
                    }
                });
            }
        });
    }

    @JavascriptInterface
    public void bindIdCardClick(final String url, final String title) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NewBindIdCardFragment.start(activity, url, title,
                        new Callback() {
                            @Override
                            public void onResult(ApiResult result) {
                                alWebView.invokeJsMethod("opeApi.personalSettingLayoutRefresh");
                            }
                        });
            }
        });
    }

    @JavascriptInterface
    public void bindPhone(String jsonString) throws JSONException {
        final JSONObject json = new JSONObject(jsonString);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String dialogTitle = json.optString("title");
                boolean showCloseButton = json.optJSONObject("btn_x") != null ? true : false;
                String content = json.optString("content");
                JSONArray buttonArray = json.optJSONArray("buttons");
                String url = "";
                String btnName = "";
                if (buttonArray != null) {
                    JSONObject buttonJO = buttonArray.optJSONObject(0);
                    if (buttonJO != null) {
                        btnName = buttonJO.optString("name");
                        JSONArray urlArray = buttonJO.optJSONArray("url");
                        if (urlArray != null) {
                            JSONObject urlJO = urlArray.optJSONObject(0);
                            if (urlJO != null) {
                                url = urlJO.optString("value");
                            }
                        }
                    }
                }
                CouponVerifyDialog bindPhoneDialog = new CouponVerifyDialog(activity, dialogTitle, content,
                        btnName, url, showCloseButton, new Callback() {
                            @Override
                            public void onResult(ApiResult result) {
                                // Success is reported into the coupon iframe's opeApi, not the top
                                // page, so an iframe named couponIframe has to be loaded for the
                                // call to land.
                                alWebView.evaluateJs("javascript:window.frames['couponIframe'].frameElement." +
                                        "contentWindow.opeApi.onBindPhoneSuccess()", null);
                            }
                        });
                bindPhoneDialog.show();
            }
        });
    }

    @JavascriptInterface
    public void screenRecordAct() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ContainerHelper.resumeIfShown(activity);
            }
        });
    }

    /**
     * 切换账号
     */
    @JavascriptInterface
    public void switchAccount() {
        // With the game center installed, the OAuth flow runs with code 22 and only failures are
        // shown, as a toast. Otherwise nothing happens when the legacy config uses OAuth login,
        // and in the remaining case the private overload runs against the host dialog.
        if (AppUtils.isGameCenterInstalled()) {
            LoginFlow.startOauthFlow(activity, 22, new Callback() {
                @Override
                public void onResult(ApiResult result) {
                    if (!result.isSuccess()) {
                        ToastUtils.show(result.getMessage());
                    }
                }
            });
        } else {
            if (ProviderRegistry.getInstance().getLegacyConfig().isOauthLogin()) {
                return;
            } else {
                switchAccount(activity, dialog);
            }
        }
    }

    /**
     * Shared by the page's switch request and the face-status switch_account button. It runs OAuth
     * with code 25, and only on success dismisses the given dialog and refreshes the settings
     * layout. On failure it shows a toast and leaves the dialog open.
     */
    private void switchAccount(Activity activity, DialogInterface dialog) {
        LoginFlow.startOauthFlow(activity, 25, new Callback() {
            @Override
            public void onResult(ApiResult result) {
                if (result.isSuccess()) {
                    dialog.dismiss();
                    alWebView.invokeJsMethod("opeApi.personalSettingLayoutRefresh");
                } else {
                    ToastUtils.show(result.getMessage());
                }
            }
        });
    }

    /**
     * Refreshes the anti-addiction state for the current user under a loading dialog. On failure
     * the popup stays open and a toast is shown. On success the popup closes, the page refreshes,
     * the session is reset when the result requires a relogin, and the FV event marked by
     * fVStatusHandle is cleared before the guard updates.
     */
    private void exitPopupHandle(Activity activity, DialogInterface popup) {
        ProgressDialog loading = ProgressDialog.showProgress(activity,
                ResUtils2.stringId("m4399_ope_loading"));
        ProviderRegistry.getInstance().getAntiAddictionGuard().refresh(
                ProviderRegistry.getInstance().getUserModel(), true, false, new Callback() {
                    @Override
                    public void onResult(ApiResult result) {
                        loading.dismiss();
                        if (!result.isSuccess()) {
                            ToastUtils.show(result.getMessage());
                        } else {
                            popup.dismiss();
                            alWebView.invokeJsMethod("opeApi.personalSettingLayoutRefresh");
                            if (LoginResultChecks.needsRelogin(result)) {
                                LoginResultChecks.resetSession();
                            }
                            ProviderRegistry.getInstance().getPayProvider().clearEvent(UserDialogObserver.DialogEvent.FV);
                            ProviderRegistry.getInstance().getAntiAddictionGuard().update();
                        }
                    }
                });
    }

    /**
     * Fetches face-verification status info for the setting scenario, using the given status name,
     * and shows it in a dialog. The first button, second button, close and account controls each
     * pass their ButtonInfo func and param to setOnClick. The doubt link opens customer service
     * full screen at info.link.url, and showing the dialog marks the FV event that exitPopupHandle
     * later clears.
     */
    private void fVStatusHandle(String id) {
        FaceVerifyHelper.startVerify(null, id, FaceVerifyHelper.ScenarioType.setting.value, new Callback() {
            @Override
            public void onResult(ApiResult result) {
                final FaceVerifyInfo info = (FaceVerifyInfo) result.getData();
                final FaceVerifyDialog faceDialog = new FaceVerifyDialog(activity, info,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                ButtonInfo button = info.firstButton;
                                setOnClick(activity, (FaceVerifyDialog) di, button.func, button.param);
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                ButtonInfo button = info.secondButton;
                                setOnClick(activity, (FaceVerifyDialog) di, button.func, button.param);
                            }
                        });
                faceDialog.setCloseListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ButtonInfo button = info.closeButton;
                        setOnClick(activity, faceDialog, button.func, button.param);
                    }
                }).setAccountListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ButtonInfo button = info.accountButton;
                        setOnClick(activity, faceDialog, button.func, button.param);
                    }
                }).setDoubtListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        HtmlFullScreenFragment54.newBuilder().setFragmentClass(CustomerServiceFragment.class)
                                .setTitleRes(ResUtils2.stringId("m4399_ope_index_customer_service_web_title"))
                                .setEntryUrl(info.link.url)
                                .showFullscreen(activity, OperateActivity.class);
                    }
                });
                faceDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface di) {
                        ProviderRegistry.getInstance().getPayProvider().markEvent(UserDialogObserver.DialogEvent.FV);
                    }
                });
                faceDialog.show();
            }
        });
    }

    /**
     * Dispatches a face-status button by action name. Unknown names do nothing, and a null action
     * throws NullPointerException from the string switch. Dismissal differs by action:
     * switch_account and exit_popup close the dialog only after their async step succeeds, and
     * go_to_gamebox leaves it open.
     */
    private void setOnClick(Activity activity, Dialog dialog, String action, String param) {
        switch (action) {
            case "face_detect":
                // For face_detect, param is used as the page callback name, so the new
                // verification reports to that function.
                faceVerify(param);
                dialog.dismiss();
                break;
            case "exit_game":
                // Notifies the game of the exit, releases device info, dismisses the dialog,
                // closes the online session and hides the keyboard. Unlike kill_process, this
                // branch does not call exitProcess.
                GameExitNotifier.notifyExit(false, new ExitCallback());
                DeviceInfo.getInstance().release();
                dialog.dismiss();
                ProviderRegistry.getInstance().onlineSession().close();
                SoftInputHelper.hide(activity);
                break;
            case "switch_account":
                switchAccount(activity, dialog);
                break;
            case "fv_exit_popup":
                dialog.dismiss();
                alWebView.invokeJsMethod("opeApi.personalSettingLayoutRefresh");
                break;
            case "go_to_gamebox":
                // The launch uses the registry's current activity, not the activity argument.
                new ActivityLauncher2().externalTrace(ResUtils2.stringId("m4399_ope_game_box_from_index")).openDefault()
                        .launch(ProviderRegistry.getInstance().getActivity());
                break;
            case "exit_popup":
                exitPopupHandle(activity, dialog);
                break;
            case "kill_process":
                dialog.dismiss();
                ProviderRegistry.getInstance().onlineSession().close();
                AppUtils2.exitProcess(ProviderRegistry.getInstance().getActivity());
                break;
            default:
                break;
        }
    }

    @JavascriptInterface
    public void serviceClick(String jsonString) throws JSONException {
        // serviceUrl and the config object are passed on as given: a missing serviceUrl becomes an
        // empty string and a missing config becomes null.
        final JSONObject json = new JSONObject(jsonString);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new HtmlFullScreenFragment54().openCustomerService(activity, json.optString("serviceUrl"), json.optJSONObject("config"));
            }
        });
    }

    @JavascriptInterface
    public void kickOut(String jsonString) throws JSONException {
        // Handled on the calling thread with the registry's activity. Code 606 and the page's
        // toast text are passed to the bind-error handler.
        JSONObject json = new JSONObject(jsonString);
        LoginFlow.handleBindError(ProviderRegistry.getInstance().getActivity(), 606,
                json.optString("toast"));
    }

    @JavascriptInterface
    public void logoutClick() {
        // Asks for confirmation first. Only the positive button marks the session active,
        // dismisses the prompt and closes the user centre, while cancel just dismisses.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new MessageDialog(activity,
                        new BaseDialog.BaseDialogBuilder()
                                .setPositiveButtonRes(ResUtils2.stringId("m4399_ope_uc_action_logout"), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        LoginFlow.setSessionActive(true);
                                        dialog.dismiss();
                                        WindowHelper.closeUserCenter(activity);
                                    }
                                })
                                .setNegativeButtonRes(ResUtils2.stringId("m4399_action_cancel"), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }),
                        ResUtils2.stringId("m4399_ope_uc_logout_warning_msg")
                ).show();
            }
        });
    }

    @JavascriptInterface
    public void bindPhoneClick(final String first, final String second, final boolean needsIcon) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final BindPhoneDialog dialog = new BindPhoneDialog(activity, first, second, needsIcon);
                /**
                 * 增加绑定手机窗口消失后改变状态为绑定成功的回调
                 */
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // Only result codes 1 and 2 trigger a layout refresh after the bind dialog
                        // closes. Any other code leaves the page as it is.
                        int resultCode = dialog.resultCode;
                        if (resultCode == 1
                                || resultCode == 2) {
                            alWebView.invokeJsMethod("opeApi.personalSettingLayoutRefresh");
                        }
                    }
                });
                dialog.show();
            }
        });
    }

    @JavascriptInterface
    public void cancelAccountClick(final String title, final String jumpLink, final boolean needsIcon) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CancelAccountHtmlDialog dialog = new CancelAccountHtmlDialog(activity, title, jumpLink, needsIcon);
                dialog.show();
            }
        });
    }

    @JavascriptInterface
    public void changePasswordClick(final String first, final String second, final boolean needsIcon) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog receives second before first, which is the reverse of this method's
                // parameter order.
                ChangePwdWarnDialog dialog = new ChangePwdWarnDialog(activity, second, first, needsIcon);
                dialog.show();
            }
        });
    }

    @JavascriptInterface
    public void forwardEvent(int eventId, String eventExtra) {
        // Page events go straight to stats tracking on the calling thread.
        Stats.trackEvent(eventId, eventExtra);
    }
}
