package cn.m4399.operate;

public class PayTipsDialog {

    public void show(Callback payCallback) {

        PayManager manager = PayManager.getInstance();
        if (manager.getPayResult().code > 3) {
        }

        net.Request.post()
                .url("https://m.4399api.com/openapiv2/pay-tips.html");
        manager.getPayOid();
        throw null;
    }

    /**
     * 充值提醒内容，默认返回 null。
     *
     * @return 充值的提醒字符串
     */
    public String getTipContent() {

        return null;
    }

    /**
     * 充值提醒对话框的标题栏文字，默认返回 null。
     *
     * @return 标题栏文字字符串
     */
    public String getTipTitle() {

        return null;
    }
}
