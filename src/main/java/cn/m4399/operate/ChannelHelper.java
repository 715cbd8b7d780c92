package cn.m4399.operate;

import net.Request;

/** Places the game's payments with the pay server's billing channel. */
class ChannelHelper {

    /** The callback gets the placed order ({@link OrderInfo} as the result's data) or the failure. */
    void placeOrder(PayInfo info, String uid, Callback callback) {
        // ac=order picks the action on the shared api url. money is sent as String.valueOf of the
        // amount.
        Request.post().url(SignUtils.apiUrl)
                .addBodyParam("ac", "order")
                .addBodyParam("uid", uid)
                .addBodyParam("money", String.valueOf(info.money))
                .addBodyParam("subject", info.subject)
                .addBodyParam("mark", info.mark)
                .enqueueAs(OrderInfo.class, callback);
    }
}
