/*
 * Base of the pay result pages: each page names its layout through pageType and fills that
 * layout's views from the shared pay result. renderInto sets up the title bar, lets the subclass
 * add toolbar entries through bindEntry, and sets up the confirm button; subclasses add the status
 * header, details and other sections.
 */
package cn.m4399.operate.recharge.status;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.PayManager;
import cn.m4399.operate.PayResult;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.SdkBase;
import cn.m4399.operate.StringUtils;
import cn.m4399.operate.Task;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.NavigationBar;

/**
 * 支付结果的页面基类，由{@link StatusPageFactory}生成结果页面。
 * <p>
 * 支付结果页面分为成功、异常（包括错误页面）和查询页面（有不同状态，因而只有异常和查询
 * 子类之分）
 */
abstract class StatusPage {
    /**
     * Layout resource id, set by each subclass constructor and returned as the fragment's layout.
     */
    int pageType;

    void renderInto(AbsActivity activity, View root, Task task) {
        setupTitleBar(activity, root);

        showConfirmButton(activity, root);
    }

    abstract void bindEntry(AbsActivity activity, NavigationBar locator);

    protected final SdkBase dismissLoading() {
        PayManager.getInstance().getPayChannel();
        return null;
    }

    protected final void showStatusHeader(View root) {
        PayResult status = getStatusInfo();

        // Icon of status.
        ImageView imageView = (ImageView) root.findViewById(ResUtils2.viewId("m4399_ope_pay_status_ic"));
        imageView.setImageResource(status.icon);

        // Title of status.
        TextView subject = (TextView) root.findViewById(ResUtils2.viewId("m4399_ope_pay_status_subject"));
        subject.setTextColor(ResUtils2.getColor(status.titleColor));
        subject.setText(status.title);

        // Details.
        showDetails(root);
    }

    protected final void showDetails(View root) {
        TextView addInfo = (TextView) root.findViewById(ResUtils2.viewId("m4399_ope_pay_status_details"));
        String queue = PayManager.getInstance().getOrderInfo().getDetailText();
        PayResult status = getStatusInfo();
        // Codes above 2 always use the result's own detail; for codes up to 2 a non-empty order
        // detail text is shown as HTML, e.g. code 2 with detail text shows the order's text while
        // code 41 shows the result's detail.
        if (status.code > 2 || TextUtils.isEmpty(queue)) {
            addInfo.setText(status.detail);
        } else {
            addInfo.setText(StringUtils.formatHtml(queue));
        }
    }

    protected final PayResult getStatusInfo() {
        return PayManager.getInstance().getPayResult();
    }

    protected final void setupTitleBar(final AbsActivity activity, View root) {
        NavigationBar locator = new NavigationBar(root)
                .setTitle(ResUtils2.stringRes("m4399_ope_pay_status"))
                .setReturnListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.onBackPressed();
                    }
                });
        bindEntry(activity, locator);
    }

    protected void showConfirmButton(final AbsActivity activity, View root) {
        final TextView confirm = (TextView) root.findViewById(ResUtils2.viewId("m4399_ope_pay_view_confirm_text"));
        // Layouts without a confirm button are left as they are.
        if (null == confirm) {
            return;
        }

        final int pcode = getStatusInfo().code;
        // Codes 0 and 41 count as success and get the back-to-game label, every other code the
        // retry label; both just go back.
        boolean isPaySuccess = pcode == 0 || pcode == 41;
        int msg = ResUtils2.stringRes(isPaySuccess ? "m4399_ope_pay_return_game" : "m4399_ope_pay_retry");

        confirm.setText(msg);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
    }
}
