/*
 * Opens the complaint page in OperateActivity, using a URL that GameUrlLauncher fetches. The
 * static transitionSuppressed chooses between a plain full-screen theme and a translucent one;
 * with the translucent theme in portrait, the page slides in and out from the bottom. A
 * "CommitComplaintsSuccess" bridge closes the page once the complaint is committed. The navigation
 * bar offers back, customer service and return-to-game, and a tap on the parent layout also
 * returns to the game.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import cn.m4399.operate.Callback;
import cn.m4399.operate.CastGuard;
import cn.m4399.operate.DeviceInfo;
import cn.m4399.operate.ActivityHelper;
import cn.m4399.operate.CornerPanelHelper;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.extension.ics.GameUrlLauncher;
import cn.m4399.operate.extension.index.ComplaintsJSHandler;
import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.app.NavigationBar;

import cn.m4399.operate.result.ApiResult;

public class FeedbackFragment extends HtmlFullScreenFragment {
    /**
     * Static, so the value given to openComplaint is still there when the fragment's lifecycle
     * methods run; each call overwrites it for every instance.
     */
    private static boolean transitionSuppressed;

    public static void openComplaint(final Activity activity, boolean transitionSuppressed_) {
        transitionSuppressed = transitionSuppressed_;
        GameUrlLauncher.open(activity, "complaintAdd", new Callback() {
            @Override
            public void onResult(ApiResult r) {
                // The launcher's result data is a GameUrlResponse whose url becomes the page's
                // entry URL.
                HtmlFragment.builder().setFragmentClass(FeedbackFragment.class)
                        .setEntryUrl(((GameUrlLauncher.GameUrlResponse) r.getData()).url)
                        .show(activity, transitionSuppressed ? android.R.style.Theme_Black_NoTitleBar_Fullscreen
                                : ResUtils2.styleId("m4399.Operate.Theme.Activity.Translucent"), OperateActivity.class);
            }
        });
    }

    private void backToGame() {
        // prepareExit is skipped without an activity, but the fragment still finishes.
        if (getActivity() != null) ActivityHelper.prepareExit(getActivity());
        finishActivity2();
    }

    @Override
    protected int getLayoutId() {
        return ResUtils2.getLayoutId("m4399_ope_uc_general_html");
    }

    @Override
    protected boolean shouldApplyFullScreen() {
        return transitionSuppressed;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The slide-in pair is set before super.onCreate, and only in portrait without
        // suppression.
        if (getActivity() != null
                && DeviceInfo.getInstance().getConfig().isPortrait()
                && !transitionSuppressed) {
            getActivity().overridePendingTransition(
                    ResUtils2.getAnimId("m4399_ope_dialog_slide_in_bottom"),
                    ResUtils2.getAnimId("m4399_ope_dialog_slide_out_bottom"));
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Finish the page once the complaint has been committed.
        ComplaintsJSHandler jsHandler = new ComplaintsJSHandler();
        webView.addJsInterface(jsHandler, "CommitComplaintsSuccess");

        applyTranslucentBackground(getActivity());
        // A committed complaint finishes the page the same way as the back path.
        jsHandler.setListener(new ComplaintsJSHandler.CommitListener() {
            @Override
            public void onCommit() {
                FeedbackFragment.this.finishActivity2();
            }
        });

        new NavigationBar(findView(ResUtils2.getId("m4399_navigation_bar")))
                .setReturnListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The return arrow goes through interceptBackPress rather than finishing
                        // directly.
                        FeedbackFragment.this.interceptBackPress();
                    }
                }).setTitle(getTitle())
                .addTools(ResUtils2.getLayoutId("m4399_ope_extension_nav_tools_iv_text"),
                        new NavigationBar.ToolSpec(ResUtils2.getId("m4399_ope_id_iv_service"),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Fetches the customer service URL first, then opens it in
                                        // a separate full-screen fragment.
                                        GameUrlLauncher.open(getActivity(), "customerService", new Callback() {
                                            @Override
                                            public void onResult(ApiResult r) {
                                                new HtmlFullScreenFragment54().openCustomerService(getActivity(),
                                                        ((GameUrlLauncher.GameUrlResponse) r.getData()).url, null);
                                            }
                                        });
                                    }
                                }),
                        new NavigationBar.ToolSpec(ResUtils2.getId("m4399_ope_id_tv_to_game"), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                backToGame();
                            }
                        }));

        ((RelativeLayout) findView(ResUtils2.getId("m4399_ope_id_rl_parent"))).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToGame();
            }
        });

        // The flag is passed on, so the container layout follows the same full-screen choice.
        CornerPanelHelper.applyContainerLayout(getActivity(), findView(ResUtils2.getId("m4399_ope_id_rl_parent")), transitionSuppressed);
    }

    @Override
    public void onHostFinishing() {
        super.onHostFinishing();

        // The same animation pair and conditions as in onCreate, applied when the host finishes.
        if (getActivity() != null
                && DeviceInfo.getInstance().getConfig().isPortrait()
                && !transitionSuppressed)
            getActivity().overridePendingTransition(
                    ResUtils2.getAnimId("m4399_ope_dialog_slide_in_bottom"),
                    ResUtils2.getAnimId("m4399_ope_dialog_slide_out_bottom"));
    }
}
