/*
 * Runs a server-configured action taken from an ActionConfig. start stores the config, loads the
 * entry config, and then calls dispatchAction, which picks a branch by action type on the UI
 * thread: launch an app or box intent, open an in-app or external link, show a prompt dialog or
 * toast, or download and install a package. When launchIntent cannot resolve its intent, or the
 * box version is too low, it sets forceInstall and dispatches the config's fallback type instead.
 * All state is static and shared across calls: the current config, whether start ran, the last
 * resultCode and a trace id read from intent extras.
 */
package cn.m4399.operate;

import cn.m4399.operate.result.ApiResult;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;

import cn.m4399.operate.extension.index.HtmlOrientation;
import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.app.MessageDialog;
import cn.m4399.operate.support.app.ProgressDialog;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ActionLauncher {
    /**
     * Config set by start; dispatchAction, startIntent and launchIntent's fallback all read it, so
     * start must run before any of them.
     */
    private static ActionConfig config;
    /**
     * Set to true when launchIntent falls back, so downloadOrInstall downloads even if the package
     * is already installed; set back to false on a successful launch.
     */
    private static boolean forceInstall;
    /**
     * Holds a per-branch code, written just before each action runs; dispatchAction returns
     * whatever value it holds at that moment.
     */
    private static int resultCode;
    /**
     * True once start has run; download handling then prefers the freshly loaded entry config over
     * the action's own arguments.
     */
    private static boolean started;
    /**
     * Trace id from the last launched intent's extras; used when the current arguments carry no
     * intent_external_trace of their own.
     */
    private static String traceId = "";

    /**
     * Compares dotted numeric versions field by field and returns 1, 0 or -1. Missing trailing
     * fields count as zero, so "1.2" equals "1.2.0". An empty str2 always yields 1, which means an
     * empty minimum version never blocks. A non-numeric field throws NumberFormatException.
     */
    public static int compareVersion(String str, String str2) {
        if (str.equals(str2)) {
            return 0;
        }
        if (TextUtils.isEmpty(str2)) {
            return 1;
        }
        String[] split = str.split("\\.");
        String[] split2 = str2.split("\\.");
        int min = Math.min(split.length, split2.length);
        int i = 0;
        int i2 = 0;
        while (true) {
            if (i >= min) {
                break;
            }
            // Example: "1.10" against "1.9" gives 10 - 9 = 1 at index 1, so the method returns 1.
            // The fields are compared as numbers, not as text.
            i2 = Integer.parseInt(split[i]) - Integer.parseInt(split2[i]);
            if (i2 != 0) {
                break;
            }
            i++;
        }
        if (i2 == 0) {
            for (int i3 = i; i3 < split.length; i3++) {
                if (Integer.parseInt(split[i3]) > 0) {
                    return 1;
                }
            }
            while (i < split2.length) {
                if (Integer.parseInt(split2[i]) > 0) {
                    return -1;
                }
                i++;
            }
            return 0;
        } else if (i2 > 0) {
            return 1;
        } else {
            return -1;
        }
    }

    /**
     * Starts the intent only if the activity is still alive, then applies the app's enter and exit
     * animations and tracks the launch with the config JSON. A dead or null activity is only
     * logged. A thrown exception is reported with the intent and the activity's class name.
     */
    private static void startIntent(Activity activity, Intent intent) {
        try {
            if (AppUtils.isActivityAlive(activity)) {
                resultCode = 31;
                activity.startActivity(intent);
                AppContext.AnimationConfig animationConfig = AppContext.animationConfig();
                activity.overridePendingTransition(animationConfig.enterAnim, animationConfig.exitAnim);
                Stats.track(45, config.json);
                return;
            }
            if (activity != null) {
                Logger2.warn("use Intent Failed, activity '%s' invalid", activity.getClass().getName());
            } else {
                Logger2.error("use Intent Failed, null activity");
            }
        } catch (Exception e) {
            e.printStackTrace();
            new ErrorReporter().withAction("operate.action.launch_app").withIntent(intent).withError(e).withEntry(activity.getClass().getSimpleName()).report();
        }
    }

    /**
     * Runs the branch on the UI thread. runOnUiThread runs it at once when already on that thread,
     * and otherwise posts it, in which case the returned resultCode may still hold the previous
     * value.
     */
    private static int dispatchAction(final Activity activity, final Intent intent, final String str, final JSONObject jSONObject) {
        final String str2 = config.json;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String str3 = str;
                char c = 65535;
                // Maps the type string to a branch index; any string not listed keeps c at 65535
                // and falls through to the return below without tracing.
                switch (str3.hashCode()) {
                    case 823369795:
                        if (str3.equals("inner_link")) {
                            c = 4;
                            break;
                        }
                        break;
                    case 1743936830:
                        if (str3.equals("outer_link")) {
                            c = 6;
                            break;
                        }
                        break;
                    case 96801:
                        if (str3.equals("app")) {
                            c = 0;
                            break;
                        }
                        break;
                    case 97739:
                        if (str3.equals("box")) {
                            c = 1;
                            break;
                        }
                        break;
                    case 106852524:
                        if (str3.equals("popup")) {
                            c = 2;
                            break;
                        }
                        break;
                    case 110532135:
                        if (str3.equals("toast")) {
                            c = 3;
                            break;
                        }
                        break;
                    case 1427818632:
                        if (str3.equals("download")) {
                            c = 5;
                            break;
                        }
                        break;
                }
                if (c == 0 || c == 1) {
                    // The app and box branches return early because launchIntent reports its own
                    // trace, and only when the launch succeeds.
                    ActionLauncher.launchIntent(activity, intent, jSONObject, str);
                    return;
                }
                if (c != 2) {
                    if (c != 3) {
                        if (c != 4) {
                            if (c != 5) {
                                if (c == 6) {
                                    ActionLauncher.resultCode = 33;
                                    intent.setAction("android.intent.action.VIEW");
                                    // Reuses the caller's intent as a VIEW intent for the url
                                    // argument, so the link opens outside the app.
                                    intent.setData(Uri.parse(jSONObject.optString("url")));
                                    activity.startActivity(intent);
                                    Stats.track(47, str2);
                                } else {
                                    return;
                                }
                            } else {
                                ActionLauncher.resultCode = 34;
                                // After start, null download arguments mean the config is reloaded
                                // and its data is used instead, with the installed-package check
                                // still applied. Failed loads do nothing.
                                if (ActionLauncher.started && jSONObject == null) {
                                    SdkEnterConfigLoader.loadConfig(new Callback() {
                                        @Override
                                        public void onResult(ApiResult result) {
                                            if (!result.isSuccess()) {
                                                return;
                                            }
                                            downloadOrInstall(activity, (JSONObject) result.getData(), false);
                                            Stats.trackEvent(48);
                                        }
                                    });
                                } else {
                                    downloadOrInstall(activity, jSONObject, true);
                                    Stats.track(48, str2);
                                }
                            }
                        } else {
                            ActionLauncher.resultCode = 32;
                            openHtml(activity, jSONObject);
                            Stats.track(46, str2);
                        }
                    } else {
                        ActionLauncher.resultCode = 36;
                        ToastUtils.showText(jSONObject.optString("prompt"));
                        Stats.track(50, str2);
                    }
                } else {
                    ActionLauncher.resultCode = 35;
                    showPrompt(activity, jSONObject);
                    Stats.track(49, str2);
                }
                reportTrace(str, jSONObject);
            }
        });
        return resultCode;
    }

    /**
     * Marks the launcher as started and, on the UI thread, loads the entry config before
     * dispatching the primary action with a fresh Intent. The dispatch happens whether or not the
     * load succeeded, because onResult ignores the result.
     */
    public static void start(final Activity activity, ActionConfig actionConfig) {
        config = actionConfig;
        started = true;
        if (AppUtils.isActivityAlive(activity)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SdkEnterConfigLoader.loadConfig(new Callback() {
                        @Override
                        public void onResult(ApiResult result) {
                            dispatchAction(activity, new Intent(), config.actionType, config.actionArgs);
                        }
                    });
                }
            });
        }
    }

    /**
     * Builds the intent from action, package, uri_data and extra in the arguments. Extras keep
     * Integer and Boolean values as they are; every other value, including doubles and nested
     * objects, is added as a string.
     */
    private static void launchIntent(Activity activity, Intent intent, JSONObject jSONObject, String str) {
        intent.setAction(jSONObject.optString("action"));
        if (!TextUtils.isEmpty(jSONObject.optString("package"))) {
            intent.setPackage(jSONObject.optString("package"));
        }
        String optString = jSONObject.optString("uri_data");
        if (!TextUtils.isEmpty(optString)) {
            intent.setData(Uri.parse(optString));
        }
        JSONObject optJSONObject = jSONObject.optJSONObject("extra");
        if (optJSONObject != null) {
            Iterator<String> keys = optJSONObject.keys();
            while (keys.hasNext()) {
                String str3 = keys.next();
                if (optJSONObject.opt(str3) instanceof Integer) {
                    intent.putExtra(str3, optJSONObject.optInt(str3));
                } else if (optJSONObject.opt(str3) instanceof Boolean) {
                    intent.putExtra(str3, optJSONObject.optBoolean(str3));
                } else {
                    intent.putExtra(str3, optJSONObject.optString(str3));
                }
            }
            // Remembered statically, so later download dialogs and traces can use this id when
            // their own arguments lack one.
            traceId = optJSONObject.optString("intent_external_trace");
        }
        if ("box".equals(str)) {
            // Box launches also carry the current user's uid and access token and the configured
            // game key.
            intent.putExtra("uid", getUserProvider().getUserModel().uid);
            intent.putExtra("access_token", getUserProvider().getUserModel().accessToken);
            intent.putExtra("game_key", DeviceInfo.getInstance().getConfig().getGameKey());
        }
        // The box must be at least the action's min_box_version.
        String boxVersion = AppUtils2.getGameBoxVersionName();
        // Fails when nothing can handle the intent or, for box, when no box version is found or it
        // is below min_box_version. On failure the config's fallback type and arguments are
        // dispatched with a new Intent instead.
        if (!AppUtils.canResolveIntent(intent) || ("box".equals(str) && (TextUtils.isEmpty(boxVersion) || compareVersion(boxVersion, jSONObject.optString("min_box_version")) < 0))) {
            Logger2.error("intent is not supported");
            forceInstall = true;
            Intent intent2 = new Intent();
            ActionConfig actionConfig = config;
            dispatchAction(activity, intent2, actionConfig.fallbackType, actionConfig.fallbackArgs);
            return;
        }
        forceInstall = false;
        // Launches from the provider registry's activity, not from the activity passed in.
        startIntent(getUserProvider().getActivity(), intent);
        reportTrace(str, optJSONObject);
    }

    private static void showPrompt(Activity activity, JSONObject jSONObject) {
        showPromptDialog(activity, null, jSONObject);
    }

    /**
     * Shows an already-installed toast unless forceInstall is set; the package defaults to a fixed
     * name when the arguments omit it. A url containing ".apk" is downloaded directly. Any other
     * url is checked on a background thread behind a loading dialog.
     */
    private static void downloadOrInstall(Activity activity, JSONObject jSONObject, boolean z) {
        if (AppUtils.isPackageInstalled(jSONObject.optString("package", "com.m4399.gamecenter")) && !forceInstall) {
            ToastUtils.show(ResUtils2.getString("m4399_download_toast_install_already"));
        } else {
            String url = jSONObject.optString("url");
            if (url.contains(".apk")) {
                downloadApk(activity, jSONObject, z);
            } else {
                ProgressDialog progressDialog = new ProgressDialog(activity, ResUtils2.stringId("m4399_ope_loading"));
                progressDialog.show();
                new Thread(new DownloadCheckTask(url, jSONObject, activity, progressDialog, z)).start();
            }
        }
    }

    /**
     * Shows a cancelable HTML prompt. The positive button starts downloadTask if one is given, so
     * with a null task, as showPrompt passes, both buttons only dismiss.
     */
    private static void showPromptDialog(Activity activity, final DownloadTask downloadTask, final JSONObject jSONObject) {
        MessageDialog messageDialog = new MessageDialog(activity, new BaseDialog.BaseDialogBuilder().setCancelable(true).setTitle(jSONObject.optString("title")).setNegativeButtonText(jSONObject.optString("negative_text"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setPositiveButtonText(jSONObject.optString("positive_text"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                DownloadTask downloadTask2 = downloadTask;
                if (downloadTask2 != null) {
                    downloadTask2.start();
                    ToastUtils.show(ResUtils2.getString("m4399_download_toast_running"));
                }
            }
        }), Html.fromHtml(jSONObject.optString("prompt")));
        messageDialog.show();
    }

    /**
     * Shows the task's state for the chosen url. After start, a non-empty url in the cached entry
     * config takes precedence over the argument's url. The boolean is passed through to
     * showDownloadDialog only.
     */
    static void downloadApk(Activity activity, final JSONObject jSONObject, final boolean z) {
        final Activity activity2 = activity;
        new DownloadHelper() {
            @Override
            protected void showStatus(DownloadTask downloadTask) {
                String str;
                int status = DownloadHelper.getTask(downloadTask.getUrl()).getStatus();
                // Status 0 and 2 only toast; status 8 tries to install the downloaded file and
                // toasts success or an open-file hint. Any other status asks first: the confirm
                // dialog for the default package, and the HTML prompt for any other package.
                if (status != 0) {
                    if (status == 2) {
                        str = "m4399_download_toast_running";
                    } else if (status != 8) {
                        if (jSONObject.optString("package", "com.m4399.gamecenter").equals("com.m4399.gamecenter")) {
                            showDownloadDialog(activity2, downloadTask, jSONObject, z);
                            return;
                        } else {
                            showPromptDialog(activity2, downloadTask, jSONObject);
                            return;
                        }
                    } else {
                        if (AppUtils2.installApkFromPath(downloadTask.getFilePath())) {
                            str = "m4399_download_toast_success";
                        } else {
                            str = "m4399_download_toast_open_file";
                        }
                    }
                } else {
                    str = "m4399_download_toast_install_already";
                }
                ToastUtils.show(ResUtils2.getString(str));
            }
        }.showStatusByUrl(DownloadHelper.getTask(started && SdkEnterConfigLoader.cachedConfig != null && !TextUtils.isEmpty(SdkEnterConfigLoader.cachedConfig.optString("url")) ? SdkEnterConfigLoader.cachedConfig.optString("url") : jSONObject.optString("url")).getUrl());
    }

    private static void showDownloadDialog(Activity activity, final DownloadTask downloadTask, final JSONObject jSONObject, final boolean z) {
        // The trace id comes from these arguments if present, else from the stored traceId, and is
        // fixed when the dialog is built.
        final String optString = TextUtils.isEmpty(jSONObject.optString("intent_external_trace")) ? traceId : jSONObject.optString("intent_external_trace");
        ConfirmDialog confirmDialog = new ConfirmDialog(activity, new BaseDialog.BaseDialogBuilder().setTitle(jSONObject.optString("title")).setNegativeButtonText(jSONObject.optString("negative_text"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ConfirmDialog.reportEvent(197, optString);
            }
        }).setPositiveButtonText(jSONObject.optString("positive_text"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                DownloadTask downloadTask2 = downloadTask;
                if (downloadTask2 != null) {
                    downloadTask2.start();
                    ToastUtils.show(ResUtils2.getString("m4399_download_toast_running"));
                }
                // The positive event code depends on z, which is true when the download came
                // straight from the action's arguments and false when it came from a reloaded
                // config.
                ConfirmDialog.reportEvent(z ? 198 : 196, optString);
            }
        }), jSONObject.optString("prompt"));
        confirmDialog.show();
    }

    /**
     * Opens title and url in an HTML page, using the orientation argument to choose how it is
     * opened.
     */
    private static void openHtml(Activity activity, JSONObject jSONObject) {
        HtmlOrientation.openByOrientation(activity, jSONObject.optString("title"), jSONObject.optString("url"), jSONObject.optString("orientation"));
    }

    /**
     * Tracks the action type with a URL-encoded trace id and location; null arguments report
     * nothing. The trace id falls back to the stored traceId when the arguments lack one.
     */
    private static void reportTrace(String str, JSONObject jSONObject) {
        if (jSONObject == null) {
            return;
        }
        try {
            String optString = jSONObject.optString("intent_external_trace");
            Stats.track(199, new JSONObject().put("type", str).put("intent_external_trace", UrlUtils.encodeUrl(TextUtils.isEmpty(optString) ? traceId : optString)).put("location", UrlUtils.encodeUrl(jSONObject.optString("location"))).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parsed server response describing a primary action and a fallback action, each made of a
     * type string and an argument object.
     */
    public static class ActionConfig implements JsonParsable {
        JSONObject actionArgs;
        String actionType;
        JSONObject fallbackArgs;
        String fallbackType;
        String json;
        String key;

        @Override
        public boolean isSuccess(int i, JSONObject jSONObject) {
            // Accepts a response only with code 200 and a non-null result.
            return jSONObject.optInt("code") == 200 && !jSONObject.isNull("result");
        }

        @Override
        public void parse(JSONObject jSONObject) {
            // Wraps the parsed object back under "result"; the resulting string is the payload
            // sent with each Stats.track call.
            JSONObject jSONObject2 = new JSONObject();
            try {
                jSONObject2.put("result", jSONObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.json = jSONObject2.toString();
            this.key = jSONObject.optString("key");
            this.actionType = jSONObject.optString("action_type");
            this.fallbackType = jSONObject.optString("fallback_type");
            // optJSONObject gives null for a missing or non-object value, so launchIntent and the
            // other branches that read these arguments will throw on null.
            this.actionArgs = jSONObject.optJSONObject("action_args");
            this.fallbackArgs = jSONObject.optJSONObject("fallback_args");
        }
    }

    private static ProviderRegistry getUserProvider() {
        return ProviderRegistry.getInstance();
    }
}
