package cn.m4399.operate;

import cn.m4399.operate.provider.OperateCode;
import cn.m4399.operate.provider.ProviderRegistry;

/** Lets an account step (binding a phone) go on only for a logged-in player. */
public abstract class AccountGuard {

    /** Tells the listener 0 for a logged-in player, else {@link OperateCode#BIND_PHONE_NOT_LOGIN}. */
    public static void check(PayListener listener) {
        // Only the locally held user model is asked; no request is made.
        if (ProviderRegistry.getInstance().getUserModel().isValid()) {
            listener.onResult(OperateCode.SUCCESS, "");
        } else {
            // A failure carries a message for the player, while success carries an empty string.
            listener.onResult(OperateCode.BIND_PHONE_NOT_LOGIN,
                    ResUtils2.getString("m4399_ope_account_not_login"));
        }
    }
}
