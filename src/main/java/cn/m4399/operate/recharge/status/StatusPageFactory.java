/*
 * Picks and builds the pay result page for the current pay result code and holds every concrete
 * page type. Codes 41 and 0 lead to success pages, with code 0 further split by the refresh flag
 * and by whether the pay status has a coupon; code 2 leads to the inquiring page and any other
 * code to the error page. Inquiring and error pages share the abnormal layout and sections through
 * AbnormalPageBase. Pages that wait for a result reload through the Task they get in renderInto.
 */
package cn.m4399.operate.recharge.status;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.BannerBinder;
import cn.m4399.operate.ImageAnimHelper;
import cn.m4399.operate.PayListener;
import cn.m4399.operate.PayManager;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.StringUtils;
import cn.m4399.operate.Task;
import cn.m4399.operate.VipNoticeManager;
import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.recharge.faq.FaqFragment;
import cn.m4399.operate.recharge.order.history.HistoryFragment;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.NavigationBar;
import cn.m4399.operate.support.app.ProgressDialog;

import cn.m4399.operate.coupon.CouponInfo;

import java.lang.ref.WeakReference;

/**
 * 生成支付结果页面。{@link StatusPage}
 */
abstract class StatusPageFactory {
    private static WeakReference activityRef;

    private static final PayManager sdk = PayManager.getInstance();

    /**
     * Trace: code 0 with isRefresh true gives the sketch page even with a coupon; code 0, no
     * refresh and a coupon gives the coupon page; code 41 gives the basic success page whatever
     * the flag. Both success codes mark the SDK ready before returning.
     */
    static StatusPage create(boolean isRefresh) {
        int pcode = sdk.getPayResult().code;
        if (pcode == 41) {
            sdk.setReady(true);
            return new SuccessPage();
        } else if (pcode == 0) {
            sdk.setReady(true);
            if (isRefresh) {
                return new SuccessSketchPage();
            } else if (sdk.getPayStatus().hasCoupon()) {
                return new SuccessCouponPage();
            } else {
                return new SuccessPage();
            }
        } else if (pcode == 2) {
            return new InquiringPage();
        } else {
            return new ErrorPage();
        }
    }

    /**
     * Success page with the complex layout: besides the basic success content it shows the
     * coupon's progress or its obtained state, a banner and the coupon description.
     */
    private static class SuccessCouponPage extends SuccessPage {
        public SuccessCouponPage() {
            pageType = ResUtils2.R("m4399_ope_pay_status_success_fragment_complex");
        }

        @Override
        void renderInto(AbsActivity activity, View root, Task task) {
            super.renderInto(activity, root, task);

            new VipNoticeManager().showNotice(activity);

            bindCouponSection(activity, root);
            initBanner(root);
            showCouponInfo(activity, root);
        }

        private void initBanner(View root) {
            new BannerBinder().bind((ViewGroup) root);
        }

        private void showCouponInfo(AbsActivity activity, View root) {
            CouponInfo coupon = sdk.getPayStatus().refreshCoupon();
            TextView desc = (TextView) root.findViewById(ResUtils2.viewId("m4399_ope_pay_success_coupon_tv_desc"));
            desc.setText(coupon.desc);
        }

        /**
         * Each helper fetches the coupon through refreshCoupon again; the section is made visible
         * only after every part is bound.
         */
        private void bindCouponSection(AbsActivity activity, View root) {
            CouponInfo coupon = sdk.getPayStatus().refreshCoupon();

            TextView tvObtainedTitle = (TextView) root.findViewById(
                    ResUtils2.viewId("m4399_ope_pay_success_coupon_tv_title_obtained"));
            LinearLayout llProgress = (LinearLayout) root.findViewById(
                    ResUtils2.viewId("m4399_ope_pay_success_coupon_ll_progress"));
            LinearLayout llHaveGottenTitle = (LinearLayout) root.findViewById(
                    ResUtils2.viewId("m4399_ope_pay_success_coupon_ll_obtained_title_container"));
            LinearLayout llContinueTitle = (LinearLayout) root.findViewById(
                    ResUtils2.viewId("m4399_ope_pay_success_coupon_ll_continue_title_container"));
            activityRef = new WeakReference(activity);

            // Obtained and not-obtained parts exclude each other: an obtained coupon shows the
            // obtained title and the obtain button, otherwise the continue title and progress bar
            // show.
            bindObtainedTitle(root, coupon, llHaveGottenTitle, tvObtainedTitle);
            bindContinueTitle(root, llProgress, llContinueTitle, coupon);
            bindProgress(coupon, llProgress, llContinueTitle);
            bindObtainButton(activity, root, llHaveGottenTitle, coupon, tvObtainedTitle);

            root.findViewById(ResUtils2.viewId("m4399_ope_pay_success_coupon_ll_parent")).setVisibility(View.VISIBLE);
        }

        private void bindObtainedTitle(View root, CouponInfo coupon, LinearLayout llHaveGottenTitle, TextView tvObtainedTitle) {
            llHaveGottenTitle.setVisibility(coupon.isObtained() ? View.VISIBLE : View.GONE);
            tvObtainedTitle.setText(ResUtils2.getString(ResUtils2.stringId("m4399_ope_pay_coupon_obtained"), coupon.name));
        }

        private void bindContinueTitle(View root, LinearLayout llProgress, LinearLayout llContinueTitle, CouponInfo coupon) {
            TextView tvContinueTitle = (TextView) root.findViewById(
                    ResUtils2.viewId("m4399_ope_pay_success_coupon_tv_title_continue"));
            llContinueTitle.setVisibility(coupon.isObtained() ? View.GONE : View.VISIBLE);
            // The amount still to recharge is target minus recharged, e.g. target 100 and
            // recharged 30 give 70, passed with the coupon name into the continue text.
            tvContinueTitle.setText(ResUtils2.getString(ResUtils2.stringId("m4399_ope_pay_coupon_continue"),
                    coupon.target - coupon.recharged, coupon.name));
        }

        private void bindProgress(CouponInfo coupon, LinearLayout llProgress, LinearLayout llContinueTitle) {
            // The bar's filled part has the recharged sum's share of the target.
            llProgress.setVisibility(coupon.isObtained() ? View.GONE : View.VISIBLE);
            // max keeps the weight sum at least 1 even for a target of 0; with target 100 and
            // recharged 30 the first child takes 30 of the 100 weight units.
            llProgress.setWeightSum(Math.max(coupon.target, 1));
            ((LinearLayout.LayoutParams) llProgress.getChildAt(0).getLayoutParams()).weight = coupon.recharged;
        }

        private void bindObtainButton(AbsActivity activity, View root, LinearLayout llHaveGottenTitle, CouponInfo coupon, TextView tvObtainedTitle) {
            RelativeLayout rlObtain = (RelativeLayout) root.findViewById(
                    ResUtils2.viewId("m4399_ope_pay_success_coupon_rl_obtain"));
            // An obtained coupon is used in the game: its button goes back there.
            rlObtain.setVisibility(coupon.isObtained() ? View.VISIBLE : View.GONE);
            rlObtain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.onBackPressed();
                }
            });
        }
    }

    /**
     * Used for code 0 when the page was opened with the refresh flag: it shows the title bar, the
     * VIP notice and a spinning progress image, then waits for the next pay result.
     */
    private static class SuccessSketchPage extends StatusPage {
        public SuccessSketchPage() {
            pageType = ResUtils2.R("m4399_ope_pay_status_success_fragment_sketch");
        }

        @Override
        void renderInto(AbsActivity activity, View root, Task task) {
            // Calls setupTitleBar directly instead of super.renderInto, so no confirm button or
            // status header is bound.
            setupTitleBar(activity, root);

            new VipNoticeManager().showNotice(activity);

            // Init time-consuming progress loading.
            ImageView progress = (ImageView) root.findViewById(ResUtils2.viewId("m4399_progress_circle"));
            ImageAnimHelper.startFrameAnimation(
                    progress,
                    ResUtils2.getColor(ResUtils2.colorId("m4399_color_progress")),
                    0
            );

            // Reload the status page when the pay result is delivered.
            new StatusQuery.QueryBase().query(new PayListener() {
                @Override
                public void onResult(int code, String msg) {
                    // execute replaces the fragment with a new one without the refresh flag, so
                    // create then picks from the delivered code and the sketch page is not chosen
                    // again.
                    task.execute();
                }
            });
        }

        @Override
        void bindEntry(AbsActivity activity, NavigationBar locator) {
        }
    }

    /**
     * Basic success page: title bar, confirm button, VIP notice and status header.
     */
    private static class SuccessPage extends StatusPage {
        public SuccessPage() {
            pageType = ResUtils2.R("m4399_ope_pay_status_success_fragment_basic");
        }

        @Override
        void renderInto(AbsActivity activity, View root, Task task) {
            super.renderInto(activity, root, task);

            new VipNoticeManager().showNotice(activity);
            showStatusHeader(root);
        }

        @Override
        void bindEntry(AbsActivity activity, NavigationBar locator) {
        }
    }

    /**
     * Shown for code 2 with the abnormal layout; its toolbar entry opens the order history, and
     * startInquiry re-asks about the pending result.
     */
    static class InquiringPage extends AbnormalPageBase {
        private boolean inquiring;

        @Override
        void bindEntry(final AbsActivity activity, NavigationBar locator) {
            locator.addTool(ResUtils2.R("m4399_ope_pay_hitory_entry"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.showFragment(new HistoryFragment(), true);
                }
            });
        }

        void startInquiry(Activity activity, final Task task) {
            // inquiring stops a second query while one runs, e.g. on repeated resumes; it is
            // cleared when the result arrives.
            if (inquiring || sdk.clearCache()) {
                return;
            }

            inquiring = true;
            final ProgressDialog progress = ProgressDialog.showProgress(
                    activity, ResUtils2.stringRes("m4399_ope_pay_inquiring"));
            new StatusQuery.ActivityQuery()
                    .query(new PayListener() {
                        @Override
                        public void onResult(int code, String msg) {
                            inquiring = false;

                            progress.dismiss();
                            // Reload the page once the result is no longer pending.
                            if (sdk.getPayResult().code != 2) {
                                task.execute();
                            }
                        }
                    });
        }
    }

    /**
     * Page for any code other than 0, 2 and 41; its toolbar entry opens the FAQ page, and after
     * rendering it asks the order info again to refresh the tips.
     */
    private static class ErrorPage extends AbnormalPageBase {
        @Override
        void renderInto(AbsActivity activity, View root, final Task task) {
            super.renderInto(activity, root, task);

            // 继续尝试获取异常状态
            new StatusQuery.PendingQuery().query(new PayListener() {
                @Override
                public void onResult(int code, String msg) {
                    // Update the tips only when the query succeeds.
                    if (code == 0) {
                        // showTips prefers the order's tip text, so a successful query can replace
                        // the status tips shown at first.
                        showTips(root);
                    }
                }
            });
        }

        @Override
        void bindEntry(final AbsActivity activity, NavigationBar locator) {
            locator.addTool(ResUtils2.R("m4399_ope_pay_faq_entry_long"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FaqFragment.open(activity);
                }
            });
        }
    }

    /**
     * Shared base of the inquiring and error pages: the abnormal layout plus status header, tips
     * and contact line on top of the base title bar and confirm button.
     */
    private abstract static class AbnormalPageBase extends StatusPage {
        public AbnormalPageBase() {
            pageType = ResUtils2.R("m4399_ope_pay_status_abnormal_fragment");
        }

        @Override
        void renderInto(AbsActivity activity, View root, Task task) {
            super.renderInto(activity, root, task);

            showStatusHeader(root);
            hideSection(root);
            showTips(root);
            bindContactQq(activity, root);
        }

        private void hideSection(View root) {
            dismissLoading();
        }

        private void bindContactQq(final AbsActivity activity, View root) {
            TextView qq = (TextView) root.findViewById(ResUtils2.viewId("m4399_ope_pay_status_contact_qq"));

            // Bind contact QQ: the player's VIP service QQ, hidden when the player has none.
            String contact = ProviderRegistry.getInstance().getUserModel().vipQq;
            qq.setVisibility(TextUtils.isEmpty(contact) ? View.GONE : View.VISIBLE);
            qq.setText(ResUtils2.getString(ResUtils2.stringId("m4399_ope_pay_status_contact"), contact));
        }

        protected void showTips(View root) {
            CharSequence tips = getStatusInfo().tips;
            // The container is shown first and hidden again only when neither the order's tip text
            // nor the status tips have content.
            root.findViewById(ResUtils2.viewId("m4399_ope_pay_status_tips_container")).setVisibility(View.VISIBLE);

            // Show the tips of the order info first.
            String comingText = sdk.getOrderInfo().getTipText();
            // Non-empty order tip text wins and is shown as HTML; the status tips are then not
            // used.
            if (!TextUtils.isEmpty(comingText)) {
                TextView tipsBlock = (TextView) root.findViewById(ResUtils2.viewId("m4399_ope_pay_status_tips"));
                tipsBlock.setText(StringUtils.formatHtml(comingText));
                return;
            }

            // Show tips of current status.
            if (TextUtils.isEmpty(tips)) {
                View section = root.findViewById(ResUtils2.viewId("m4399_ope_pay_status_tips_container"));
                section.setVisibility(View.GONE);
            } else {
                TextView tipsBlock = (TextView) root.findViewById(ResUtils2.viewId("m4399_ope_pay_status_tips"));
                tipsBlock.setText(tips);
            }
        }
    }
}
