/*
 * Shows the pay server's question page full screen and adds a toolbar entry that opens the order
 * history page on top of it. open builds the page through the HtmlFragment builder, and initViews
 * extends the base toolbar.
 */
package cn.m4399.operate.recharge.faq;

import android.view.View;

import cn.m4399.operate.PayManager;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.recharge.order.history.HistoryFragment;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.HtmlFragment;

/**
 * 用户故障帮助提示帮助页面Fragment。
 * <p/>
 */
public class FaqFragment extends HtmlFullScreenFragment {
    /** The pay server's page of payment questions. */
    static final String FAQ_URL = "https://m.api.example/openapiv2/pay-faq.html";

    /**
     * Navigate to FAQ activity.
     *
     * @param ctx Context。
     */
    public static void open(AbsActivity ctx) {
        HtmlFragment.builder().setFragmentClass(FaqFragment.class)
                .setEntryUrl(FAQ_URL)
                .setTitleRes(ResUtils2.stringId("m4399_ope_pay_faq_title"))
                .showFullscreen(ctx, OperateActivity.class);
    }

    @Override
    protected void initViews() {
        super.initViews();

        // navBar is used only after super.initViews has run; each tap shows a fresh history page.
        navBar.addTool(ResUtils2.R("m4399_ope_pay_hitory_entry"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(new HistoryFragment(), true);
            }
        });
    }
}
