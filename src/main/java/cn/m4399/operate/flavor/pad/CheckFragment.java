/*
 * Runs a three-step check screen: network connected, game box installed at a minimum version, and
 * game purchase confirmed by the game box. Each step is a row of the shared static steps table,
 * which is rendered into one inflated item view per step. onResume calls refreshStatus, which
 * walks the steps in order and stops at the first that fails. When step three enters the loading
 * state, a paid check is sent to the game box. Its answer arrives in onActivityResult. A confirmed
 * purchase starts the periodic report, plays the collapse animation, reports SUCCESS to the stored
 * callback and closes the activity.
 */
package cn.m4399.operate.flavor.pad;

import cn.m4399.operate.result.ApiResult;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.ActionLauncher;
import cn.m4399.operate.AppContext;
import cn.m4399.operate.AppUtils;
import cn.m4399.operate.AppUtils2;
import cn.m4399.operate.DeviceInfo;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.StatusBarHelper;
import cn.m4399.operate.SupportDialogHelper;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.support.app.AbsFragment;

public class CheckFragment extends AbsFragment {
    /**
     * One row per step, indexed 0 to 2. Columns are: the 1-based step number, which is also the
     * child index plus one in the item list; the title string id; the action label string id,
     * where 0 keeps the layout's text; and the state, where 0 is success, 3 is failure, -1 is
     * disabled and any other value means loading.
     */
    private static int[][] steps;

    // 记录上次购买校验的结果
    private int lastResult = -1;

    /**
     * Set when the loading spinner starts and the paid check is sent. It is cleared only in
     * onActivityResult, which stops a second request while one is outstanding.
     */
    private boolean rotating;

    View.OnClickListener openBoxPage2Verify = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The action on step one opens the system network settings.
            ConnectivityReceiver.openNetworkSettings(getContext());
        }
    };

    // 引导安装游戏盒或升级游戏盒
    View.OnClickListener updateOrOpenHostApp2CheckInRt = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SupportDialogHelper helper = new SupportDialogHelper();
            // The boolean is true only when refreshStatus labelled the step-two action "upgrade
            // now" rather than "install now".
            helper.showConfirmDialog(getActivity(),
                    steps[1][2] == ResUtils2.stringId("m4399_pad_upgrade_now"),
                    ResUtils2.stringId("m4399_ope_game_box_from_pad"));
        }
    };

    // 引导登录、购买游戏或重试
    View.OnClickListener openCtlAccount2VerifyRt = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (AppUtils.isNetworkAvailable()) {
                if (lastResult == 1) {
                    // 跳转完成登录
                    PadFlowHelper.openLoginRouter(getContext());
                } else if (lastResult == 2) {
                    // 跳转到详情页完成购买
                    PadFlowHelper.openGameDetail(getContext());
                } else if (lastResult == 4) {
                    // 点击 重试
                    steps[2][3] = 2;
                    updateStepState(steps[2]);
                }
            } else {
                ToastUtils.show(ResUtils2.stringId("m4399_network_error_no_connection"));
            }
        }
    };

    private int layout() {
        return ResUtils2.layoutId("m4399_pad_flow_fragment");
    }

    @Override
    protected void initViews() {
        RelativeLayout rl = (RelativeLayout) findView(
                ResUtils2.viewId("m4399_pad_verify_layout"));
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rl.getLayoutParams();
        if (AppUtils.isActivityAlive(getActivity())) {
            // The card is 404dp wide when neither the config nor the requested orientation is
            // portrait, otherwise 304dp.
            params.width = ResUtils2.dpToPx(!DeviceInfo.getInstance().getConfig().isPortrait()
                    && getActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    ? 404.0F : 304.0F);
        }
        rl.setLayoutParams(params);

        setupStepClicks();

        IntentFilter filter = new IntentFilter();
        filter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);   // 网络变化监听
        // The package broadcasts carry the package as data, so only a filter of their scheme hears them.
        IntentFilter packages = new IntentFilter();
        packages.addAction(Intent.ACTION_PACKAGE_ADDED);                         // 广播安装
        packages.addAction(Intent.ACTION_PACKAGE_REPLACED);                      // 广播升级
        packages.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packages.addDataScheme("package");
        // One receiver instance is registered for both filters. onDestroy unregisters it once,
        // under the same activity-alive check.
        receiver = new ConnectivityReceiver(this);
        if (AppUtils.isActivityAlive(getActivity())) {
            getActivity().registerReceiver(receiver, filter);
            getActivity().registerReceiver(receiver, packages);
        }
    }

    private void setupStepClicks() {
        // Every step starts with no action label and the disabled state. refreshStatus later fills
        // in the real titles and states.
        steps = new int[][]{
                {1, ResUtils2.stringId("m4399_pad_connect_network"), 0, -1},
                {2, ResUtils2.stringId("m4399_pad_install_game_box"), 0, -1},
                {3, ResUtils2.stringId("m4399_pad_purchased"), 0, -1}
        };
        addStepItem(steps[0], openBoxPage2Verify);
        addStepItem(steps[1], updateOrOpenHostApp2CheckInRt);
        addStepItem(steps[2], openCtlAccount2VerifyRt);
    }

    @Override
    protected int getLayoutId() {
        return layout();
    }

    @Override
    public boolean interceptBackPress() {
        // Back never pops the fragment. It exits the process, so the game cannot be reached
        // without passing the check.
        AppUtils2.exitProcess(ProviderRegistry.getInstance().getActivity());
        return true;
    }

    private void playVerifySuccessAnimation() {
        final RelativeLayout rl = (RelativeLayout) findView(
                ResUtils2.viewId("m4399_pad_verify_layout"));
        // 动画
        int beginHeight = rl.getMeasuredHeight();
        // 2.162162 is the density used when the fragment is detached. For example, with that value
        // 74 * 2.162162 + 0.5 gives about 160.5, which truncates to 160px.
        float v = isAdded() ? getResources().getDisplayMetrics().density : 2.162162F;
        int endHeight = (int) (74 * v + 0.5f);  // 四舍五入
        // The card shrinks from its measured height to 74dp over 500ms. Each frame writes the
        // animated value into the layout height.
        ValueAnimator heightAnim = ValueAnimator.ofInt(beginHeight, endHeight).setDuration(500);
        heightAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // At the start of the animation the step list container is toggled off, and the
                // success icon and pass tip are toggled on.
                setInvisible(ResUtils2.viewId("m4399_pad_verify_container"), false);
                setInvisible(ResUtils2.viewId("m4399_pad_success"), true);
                setInvisible(ResUtils2.viewId("m4399_pad_tv_verify_pass_tip"), true);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The result callback and the close wait 800ms after the collapse ends, so the
                // success state stays visible.
                rl.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // 回调
                        PadFlowHelper.eventLogger.onResult(ApiResult.SUCCESS);

                        // 关闭当前窗口
                        finishActivity2();
                    }
                }, 800);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        heightAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.LayoutParams params = rl.getLayoutParams();
                params.height = (int) animation.getAnimatedValue();
                rl.setLayoutParams(params);
            }
        });
        heightAnim.start();
    }

    private View bindStepView(LinearLayout lo, int[] step) {
        // The row is found by position, which relies on addStepItem having added the rows in step
        // order 1, 2, 3.
        View itemView = lo.getChildAt(step[0] - 1);
        TextView tvStep = (TextView) itemView.findViewById(ResUtils2.viewId("m4399_pad_tv_step"));
        tvStep.setText(String.valueOf(step[0]));

        TextView tvTitle = (TextView) itemView.findViewById(ResUtils2.viewId("m4399_pad_tv_title"));
        // Title width is capped at 126dp in portrait, by config or by requested orientation,
        // otherwise at 172dp.
        tvTitle.setMaxWidth(ResUtils2.dpToPx(
                (DeviceInfo.getInstance().getConfig().isPortrait()
                        || getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                        ? 126 : 172));
        tvTitle.setText(step[1]);

        TextView tv_set_action = (TextView) itemView.findViewById(ResUtils2.viewId("m4399_pad_tv_set_action"));
        // A label id of 0 leaves the action text already in the view.
        if (step[2] != 0) {
            tv_set_action.setText(step[2]);
        }
        // A disabled step hides its m4399_pad_line view. Every other state shows it.
        if (step[3] == -1) {
            lo.getChildAt(step[0] - 1).findViewById(ResUtils2.viewId("m4399_pad_line")).setVisibility(View.GONE);
        } else {
            lo.getChildAt(step[0] - 1).findViewById(ResUtils2.viewId("m4399_pad_line")).setVisibility(View.VISIBLE);
        }
        return itemView;
    }

    private void updateStepState(int[] step) {
        // success = 0
        // failure = 3
        // disable = -1
        // 其余为加载中


        int color = ResUtils2.colorId("m4399_pad_color_white_dedede");
        // The values 8 and 0 are View.GONE and View.VISIBLE. The defaults describe the loading
        // state: grey badge, hidden action, spinner shown.
        int tvActionVisibility = 8;
        int okVisibility = 0;
        boolean showPro = true;
        int textColor = ResUtils2.colorId("m4399_pad_color_black_de000000");
        if (step[3] == 3) {
            // failure
            color = ResUtils2.colorId("m4399_ope_color_ff5b45");
            tvActionVisibility = 0;
            okVisibility = 8;
            showPro = false;
            textColor = ResUtils2.colorId("m4399_ope_color_ff5b45");
        } else if (step[3] == 0) {
            // success
            color = ResUtils2.colorId("m4399_ope_color_primary");
            tvActionVisibility = 8;
            okVisibility = 0;
            showPro = false;
            textColor = ResUtils2.colorId("m4399_ope_color_primary");
        } else if (step[3] == -1) {
            // disable
            tvActionVisibility = 8;
            okVisibility = 0;
            showPro = false;
            textColor = ResUtils2.colorId("m4399_pad_color_gray_40000000");
        } else {
            // loading

        }

        // bindStepView is called again so that changed title and label ids in the row reach the
        // views before the colors are applied.
        LinearLayout lo = (LinearLayout) findView(ResUtils2.viewId("m4399_pad_id_ll_item"));
        View itemView = bindStepView(lo, step);
        TextView stepView = (TextView) itemView.findViewById(ResUtils2.viewId("m4399_pad_tv_step"));
        // 步骤底色
        ((GradientDrawable) stepView.getBackground()).setColor(getResources().getColor(color));

        // 步骤标题
        TextView titleView = ((TextView) itemView.findViewById(ResUtils2.viewId("m4399_pad_tv_title")));
        titleView.setTextColor(getResources().getColor(textColor));

        // 操作显示
        TextView actionView = ((TextView) itemView.findViewById(
                ResUtils2.viewId("m4399_pad_tv_set_action")));
        actionView.setVisibility(tvActionVisibility);

        // 显示loading
        View pv = itemView.findViewById(ResUtils2.viewId("m4399_pad_progress"));
        pv.setVisibility(showPro ? View.VISIBLE : View.GONE);
        // A disabled step only hides the spinner. It leaves the ok icon and any running animation
        // untouched.
        if (step[3] != -1) {
            if (!showPro) {
                (itemView.findViewById(ResUtils2.viewId("m4399_pad_iv_ok")))
                        .setVisibility(okVisibility);
                pv.clearAnimation();
            } else {
                // 加载中时发起购买校验，仅发起一次
                if (!rotating) {
                    // Only the loading state reaches here, and the rotating flag keeps the spinner
                    // start and the paid check to one per pending result.
                    pv.startAnimation(AnimationUtils.loadAnimation(getContext(),
                            ResUtils2.animId("m4399_ope_rotate_refresh")));

                    PadFlowHelper.requestPaidCheck(this);
                    rotating = true;
                }
            }
        }
    }

    private void addStepItem(int[] step, View.OnClickListener onClickListener) {
        LinearLayout lo = (LinearLayout) findView(ResUtils2.viewId("m4399_pad_id_ll_item"));
        View itemView = AppContext.inflate(ResUtils2.layoutId("m4399_pad_flow_item"));
        // The item is appended before binding, because bindStepView finds it by its index step[0]
        // - 1.
        lo.addView(itemView);

        View view = bindStepView(lo, step);
        (view.findViewById(ResUtils2.viewId("m4399_pad_tv_set_action"))).setOnClickListener(onClickListener);

        // 最后一步隐藏连接线
        if (step[0] == 3) {
            (lo.getChildAt(2).findViewById(ResUtils2.viewId("m4399_ope_id_view_line"))).setVisibility(View.GONE);
        }
    }

    private void startPurchaseReport(String url, String uid) {
        final PurchaseReporter reporter = new PurchaseReporter();
        reporter.setReportUrl(url);
        reporter.setUid(uid);

        // 验证成功消息展示
        steps[2][1] = ResUtils2.stringId("m4399_pad_purchased_this_game");
        steps[2][3] = 0;
        updateStepState(steps[2]);

        // 延迟播放验证成功的动画
        findView(ResUtils2.viewId("m4399_pad_verify_layout")).postDelayed(new Runnable() {
            @Override
            public void run() {
                reporter.startReporting(getContext());

                // 这里 UI 反馈播放动画
                playVerifySuccessAnimation();
            }
        }, 500);
    }

    private ConnectivityReceiver receiver;

    // 刷新成功/失败的步骤状态
    void refreshStatus() {
        // With no network, step one is marked failed and the method returns. The other rows keep
        // whatever state they had.
        if (!AppUtils.isNetworkAvailable()) {
            steps[0][1] = ResUtils2.stringId("m4399_pad_un_connect_network");
            steps[0][3] = 3;
            updateStepState(steps[0]);
            return;
        }

        steps[0][1] = ResUtils2.stringId("m4399_pad_connected_network");
        steps[0][3] = 0;
        updateStepState(steps[0]);

        String boxVersion = AppUtils2.getGameBoxVersionName();
        // 判断游戏盒版本
        if (TextUtils.isEmpty(boxVersion) || ActionLauncher.compareVersion(boxVersion, "3.8.1") < 0) {
            // 游戏盒是否未安装
            boolean isInst = TextUtils.isEmpty(boxVersion);
            steps[1][1] = ResUtils2.stringId(
                    isInst ? "m4399_pad_not_installed_game_box" : "m4399_pad_game_box_version_is_lower");
            steps[1][2] = ResUtils2.stringId(isInst ? "m4399_pad_install_now" : "m4399_pad_upgrade_now");
            steps[1][3] = 3;
            updateStepState(steps[1]);
            // Step three is disabled while step two fails, so no purchase check runs.
            steps[2][1] = ResUtils2.stringId("m4399_pad_purchased");
            steps[2][3] = -1;
            updateStepState(steps[2]);
        } else {
            steps[1][1] = ResUtils2.stringId("m4399_pad_installed_game_box");
            steps[1][3] = 0;
            updateStepState(steps[1]);

            // 若购买校验尚无结果，则开始校验
            if (lastResult == -1) {
                steps[2][3] = 2;
                updateStepState(steps[2]);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cleared for every result, so a later loading state can send a new check.
        rotating = false;

        // 购买校验的结果处理
        if (requestCode == 2) {
            // The failure title, retry label and failure state are preset. They stay in place for
            // a missing intent and for any result that is not 1, 2 or 3.
            steps[2][1] = ResUtils2.stringId("m4399_pad_failure");
            steps[2][2] = ResUtils2.stringId("m4399_pad_retry");
            steps[2][3] = 3;
            // 无结果数据时按失败处理
            if (null == data) {
                lastResult = 4;
                updateStepState(steps[2]);
                return;
            }

            // A missing result extra reads as 0, which keeps the preset failure texts. Since
            // lastResult is then 0, the action click matches no branch.
            int result = data.getIntExtra("result", 0);
            lastResult = result;
            if (3 == result) {
                String url = data.getStringExtra("report_url");
                String uid = data.getStringExtra("uid");
                startPurchaseReport(url, uid);
            } else {
                if (1 == result) {
                    steps[2][1] = ResUtils2.stringId("m4399_pad_un_login");
                    steps[2][2] = ResUtils2.stringId("m4399_pad_login_now");
                } else if (2 == result) {
                    steps[2][1] = ResUtils2.stringId("m4399_pad_un_purchase");
                    steps[2][2] = ResUtils2.stringId("m4399_pad_purchase_now");
                }
                steps[2][3] = 3;
                updateStepState(steps[2]);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!TextUtils.isEmpty(AppUtils2.getGameBoxVersionName())
                && ActionLauncher.compareVersion(AppUtils2.getGameBoxVersionName(), "6.3.0.37") < 0) {
            // 切换为竖屏
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            StatusBarHelper.enterImmersive(getActivity());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (AppUtils.isActivityAlive(getActivity())) {
            getActivity().unregisterReceiver(receiver);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the result means a return from login, the detail page or settings starts a
        // fresh check in onResume.
        lastResult = -1;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshStatus();
    }
}
