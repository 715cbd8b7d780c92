/*
 * Builds explicit intents that route into the game box app and either starts them or, when no app
 * can resolve the intent, falls back to a dialog. A caller chains the builder methods, which store
 * one intent plus the dialog title, message and trace, and then calls launch. launch runs on the
 * UI thread and reads that stored state. A resolvable intent goes through startGameBox; otherwise
 * the fallback dialog is picked from the title and the two layout flags. onLaunchFinished lets a
 * subclass react to the outcome.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import cn.m4399.operate.extension.index.HtmlOrientation;
import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.support.app.BaseDialog;

/**
 * Starts GameBox pages, or shows a web dialog when GameBox can't handle the intent.
 */
public class ActivityLauncher2 {

    /**
     * Message for the fallback dialog; openGameForum and openStrategy fill it from string
     * resources.
     */
    private CharSequence dialogMessage;
    /**
     * An empty title sends launch to the support dialog instead of a web page dialog.
     */
    private String dialogTitle;
    private String url;
    /**
     * Set by openWebView, so the fallback uses the tool orientation key.
     */
    private boolean hasHtmlDialog;

    /**
     * The one pending intent; each open method replaces it, so only the last call in a chain is
     * launched.
     */
    private Intent intent;
    /**
     * Attached to a launched intent as "intent_external_trace" and passed to every support dialog.
     */
    private String externalTrace;
    private boolean useHtmlLayout;

    public ActivityLauncher2() {
        // A new launch replaces the game box request that an earlier one left open.
        if (SupportDialogHelper.getDialog() != null) {
            SupportDialogHelper.getDialog().dismiss();
        }
    }

    /** The game's page in the game box, at the given tab. */
    private Intent buildGameIntent(String tab) {
        Intent intent = new Intent("com.m4399.gamecenter.action.ROUTER");
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("routerUrl", "gamedetail/activity");
        intent.putExtra("intent.extra.game.package_name", AppContext.getContext().getPackageName());
        intent.putExtra("intent.extra.gamedetail.tab", tab);
        return intent;
    }

    /**
     * A tid of -1 leaves the tool id out, and a null title leaves the title extra out, so the game
     * box uses its own defaults.
     */
    private Intent buildWebViewIntent(int tid, String title, String webUrl) {
        Intent intent = new Intent("com.m4399.gamecenter.action.ROUTER");
        intent.setPackage("com.m4399.gamecenter");

        intent.putExtra("routerUrl", "game/tool/webview");
        if (tid != -1) {
            intent.putExtra("intent.extra.game.tool.id", tid);
        }
        if (title != null) {
            intent.putExtra("intent.extra.webview.title", title);
        }
        intent.putExtra("intent.extra.webview.url", webUrl);

        return intent;
    }

    private Intent buildCouponIntent(String giftId) {
        Intent intent = new Intent("com.m4399.gamecenter.action.ROUTER");
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("routerUrl", "coupon/center");

        intent.putExtra("intent.extra.game.package_name", AppContext.getContext().getPackageName());
        intent.putExtra("intent.extra.gift.id", giftId);
        return intent;
    }

    /**
     * Unlike the other builders this sets no package, so any app handling the router action can
     * resolve it.
     */
    private Intent buildDetailIntent(int id, String url) {
        Intent intent = new Intent("com.m4399.gamecenter.action.ROUTER");
        intent.putExtra("routerUrl", "activities/detail");
        intent.putExtra("intent.extra.activity.id", id);
        intent.putExtra("intent.extra.activity.url", url);
        return intent;
    }

    private ProviderRegistry registry() {
        return ProviderRegistry.getInstance();
    }

    /**
     * Resolves the string resource once and keeps the text.
     */
    public ActivityLauncher2 externalTrace(int resId) {
        this.externalTrace = new StringBuilder().append(ResUtils2.getString(resId)).toString();
        return this;
    }

    public ActivityLauncher2 title(String content) {
        dialogTitle = content;
        return this;
    }

    public ActivityLauncher2 message(CharSequence content) {
        dialogMessage = content;
        return this;
    }

    public ActivityLauncher2 openDefault() {
        this.intent = buildGameIntent("default");
        return this;
    }

    public ActivityLauncher2 openGameForum() {
        dialogMessage = ResUtils2.getString(ResUtils2.getResId("m4399_ope_game_box_game_forum"));
        this.intent = buildGameIntent("forum");
        return this;
    }

    /** A post of the game's forum. */
    public ActivityLauncher2 openPost(int postId) {
        this.intent = buildGameIntent("forum").putExtra("intent.extra.post.id", postId);
        return this;
    }

    public ActivityLauncher2 openTool() {
        this.intent = buildGameIntent("tool");
        return this;
    }

    public ActivityLauncher2 openStrategy() {
        dialogMessage = ResUtils2.getString(ResUtils2.getResId("m4399_ope_game_box_strategy"));
        this.intent = buildGameIntent("strategy");
        return this;
    }

    public ActivityLauncher2 activityDetail(int id, String url) {
        this.intent = buildDetailIntent(id, url);
        return this;
    }

    public ActivityLauncher2 openCoupon(String couponId) {
        this.intent = buildCouponIntent(couponId);
        return this;
    }

    public ActivityLauncher2 openWebView(int tid, String title, String url) {
        this.intent = buildWebViewIntent(tid, title, url);
        this.hasHtmlDialog = true;
        return this;
    }

    /** Asks the player to get the game box for this launch. */
    public void show(Activity activity) {
        // Shows the support dialog with no url, whatever intent has been built.
        new SupportDialogHelper().showDialog(activity, null, false, externalTrace);
    }

    /**
     * Hook for subclasses, called after launch: false when a game box intent was started (even if
     * starting it then failed), true when a fallback dialog was shown.
     */
    protected void onLaunchFinished(boolean launched) {
    }

    public void launch(Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A missing intent counts the same as an unresolvable one, so a launcher with no
                // open call falls back to a dialog.
                if (intent != null && AppUtils.canResolveIntent(intent)) {
                    intent.putExtra("intent_external_trace", externalTrace);
                    // Launch the GameBox
                    startGameBox(activity, new WebState.Listener() {
                        @Override
                        public void onResult(WebState.Result code) {

                        }
                    });
                    onLaunchFinished(false);
                } else {
                    // This branch returns early, so onLaunchFinished is not called when the
                    // support dialog is shown.
                    if (TextUtils.isEmpty(dialogTitle)) {
                        new SupportDialogHelper().showDialog(activity, url, false, externalTrace);
                        return;
                    } else if (hasHtmlDialog) {
                        HtmlOrientation.openAdjusted(activity, dialogMessage, dialogTitle, "toolHtmlDialogOrientation");
                    } else if (useHtmlLayout) {
                        HtmlOrientation.openAdjusted(activity, dialogMessage, dialogTitle, "htmlDialogOrientation");
                    } else {
                        new app.dialog.WebPageDialog(activity, dialogTitle,
                                new BaseDialog.BaseDialogBuilder().setTitle(dialogMessage)).show();
                    }
                    onLaunchFinished(true);
                }
            }
        });
    }

    /**
     * Starts the stored intent and reports SUCCESS or FAILURE to the callback. A dead activity
     * gets a toast instead of a start. Any exception from the start is shown as a toast and
     * reported with the action name, intent and activity class before FAILURE is sent.
     */
    private void startGameBox(Activity activity, WebState.Listener callback) {
        Logger2.log("Use GameBox Intent, action=[%s], extra=[%s]",
                intent.getAction(), intent.getExtras());
        try {
            WebState.Result result = WebState.Result.SUCCESS;
            if (AppUtils.isActivityAlive(activity)) {
                activity.startActivity(intent);
                // The configured enter and exit animations replace the default transition of the
                // new activity.
                AppContext.AnimationConfig config = AppContext.animationConfig();
                activity.overridePendingTransition(config.enterAnim, config.exitAnim);
            } else {
                ToastUtils.show(ResUtils2.getResId("m4399_ope_game_box_start_error_activity"));
                Logger2.info("page error, retry later");
                result = WebState.Result.FAILURE;
            }
            callback.onResult(result);
        } catch (Exception e) {
            ToastUtils.show(ResUtils2.getResId("m4399_ope_game_box_start_error"));
            e.printStackTrace();
            new ErrorReporter().withAction("operate.gamebox.launch_app")
                    .withIntent(intent)
                    .withError(e)
                    .withEntry(activity.getClass().getSimpleName())
                    .report();
            callback.onResult(WebState.Result.FAILURE);
        }
    }
}
