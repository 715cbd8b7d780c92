/*
 * Tracks which player is signed in, from UserModel updates pushed by an Observable, and keeps
 * per-player payment state in step with it. update compares the incoming uid with the held one. A
 * first uid builds a fresh order inquirer and order queue. An empty uid tears them down along with
 * the poller and the stored page items. A different uid does both, in that order. reset clears
 * per-payment state separately from per-player state, and login routes results from the login
 * listener and the tips dialog into one pending callback that reports to the caller's listener.
 */
package cn.m4399.operate;

import cn.m4399.operate.result.ApiResult;

import android.text.TextUtils;

import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.order.history.AccountOrderQueue;
import cn.m4399.operate.recharge.order.history.OrderInquirer;
import cn.m4399.operate.recharge.order.history.OrderQueue;

import java.util.Observable;
import java.util.Observer;

class AccountObserver implements Observer {
    OrderInquirer orderHistory;
    OrderQueue pendingHistory;
    private String uid;
    final SessionStore store = new SessionStore();
    final OrderPoller poller = new OrderPoller();
    final VoucherListResponse vouchers = new VoucherListResponse();
    final PayTipsDialog tipsDialog = new PayTipsDialog();
    final ResultHolder resultHolder = new ResultHolder();
    final Login.LoginListener loginListener = new Login.LoginListener();
    PayInfo payInfo;
    PayModels.Status payStatus = new PayModels.Status();
    OrderInfo orderInfo = new OrderInfo();

    public AccountObserver() {
    }

    private void onUidChanged(String user) {
        this.uid = user;
        // The last player's orders go with that player.
        clearUser();
        // clearUser has just nulled uid, so this call is what puts the new player's uid back.
        onUidLoaded(user);
    }

    /** Starts a new payment's state: no order and no coupon yet. */
    void reset() {
        payInfo = null;
        payStatus = new PayModels.Status();
        orderInfo = new OrderInfo();
    }

    /**
     * Drops all per-player state: uid, inquirer and queue are nulled, the poller is stopped and
     * the stored page items are emptied, so nothing from the last player is polled or shown.
     */
    private void clearUser() {
        this.uid = null;
        this.orderHistory = null;
        OrderQueue orderQueue = this.pendingHistory;
        if (orderQueue != null) {
            orderQueue.getOrders();
            this.pendingHistory = null;
        }
        this.poller.stop();
        this.store.page.items.clear();
    }

    LoginResult getLoginResult() {
        return null;
    }

    void onUidLoaded(String user) {
        this.uid = user;
        // The player's order history and queue, re-checked through the poller.
        this.orderHistory = new OrderInquirer(store, poller);
        this.pendingHistory = new AccountOrderQueue();
    }

    void login(final PayListener listener) {
        final PendingCallback resultCallback = new PendingCallback(2) {
            @Override
            public void onResult(int i, String str) {
                listener.onResult(i, str);
            }
        };
        this.loginListener.reset();
        this.loginListener.setCallback(new Callback() {
            @Override
            public void onResult(ApiResult result) {
                resultCallback.deliver(result);
            }
        });
        this.tipsDialog.setCallback(new Callback() {
            @Override
            public void onResult(ApiResult result) {
                resultCallback.deliver(result);
            }
        });
    }

    @Override
    public void update(Observable observable, Object args) {
        if (args instanceof UserModel) {
            UserModel userModel = (UserModel) args;
            String str = this.uid;
            if (str == null) {
                onUidLoaded(userModel.uid);
            } else if (TextUtils.isEmpty(userModel.uid)) {
                clearUser();
            } else if (!TextUtils.equals(userModel.uid, str)) {
                onUidChanged(userModel.uid);
            }
        }
    }
}
