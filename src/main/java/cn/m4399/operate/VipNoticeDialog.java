/*
 * Builds the VIP notice dialog's buttons in a static method, because the builder must exist before
 * the super constructor runs. The positive button only closes the notice. The coupons button is
 * added only when canShowCoupon is true; it closes the notice and then opens the VIP coupons. The
 * text comes from the notice's content and the title from its title.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.coupon.VipCoupons;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.app.MessageDialog;

/**
 * The VIP notice: its title and text, and, while the coupon fallback is on, a way to the VIP
 * coupons.
 */
class VipNoticeDialog extends MessageDialog {

    VipNoticeDialog(Activity activity, VipNoticeManager.NoticeCallback notice, boolean canShowCoupon) {
        super(activity, builder(notice, canShowCoupon), notice.content);
        // Ties the dialog to the activity that shows it.
        setOwnerActivity(activity);
    }

    private static BaseDialog.BaseDialogBuilder builder(VipNoticeManager.NoticeCallback notice,
            boolean canShowCoupon) {
        BaseDialog.BaseDialogBuilder builder = new BaseDialog.BaseDialogBuilder().setTitle(notice.title)
                .setPositiveButtonRes(ResUtils2.stringId("m4399_ope_vip_notice_ok"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
        // Without the coupon option the dialog has the single positive button.
        if (canShowCoupon) {
            builder.setNegativeButtonRes(ResUtils2.stringId("m4399_ope_vip_notice_coupons"),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The notice closes first, so the coupons open after it is gone.
                            dialog.dismiss();
                            VipCoupons.showVipCoupons();
                        }
                    });
        }
        return builder;
    }
}
