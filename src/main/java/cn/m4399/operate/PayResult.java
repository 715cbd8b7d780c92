package cn.m4399.operate;

import cn.m4399.operate.provider.OperateCode;

/**
 * The state of a payment as the game and the pay result pages get it: its code (see
 * {@link OperateCode}: 0 and 41 paid, 2 still processing, others failed), the icon and title
 * colour that code shows with, its title, and the detail and tips texts.
 */
public class PayResult {
    public final int code;
    public final int icon;
    public final int titleColor;
    public final CharSequence title;
    /**
     * detail and tips can still change, so a message can be added after the code is fixed.
     */
    public CharSequence detail;
    public CharSequence tips;

    public PayResult(int code) {
        this.code = code;
        // The state picks the resources: code 2 takes the "processing" icon, colour and title.
        String state = isSuccess() ? "success" : code == OperateCode.PROCESSING ? "processing" : "failed";
        icon = ResUtils2.drawableId("m4399_ope_pay_status_ic_" + state);
        titleColor = ResUtils2.colorId("m4399_ope_pay_status_" + state);
        title = ResUtils2.getString("m4399_ope_pay_status_" + state);
    }

    public PayResult withMessage(String message) {
        // Only detail is set; tips stays as it was.
        detail = message;
        return this;
    }

    public boolean isSuccess() {
        return code == OperateCode.SUCCESS || code == OperateCode.PAY_BZ_SUCCESS;
    }
}
