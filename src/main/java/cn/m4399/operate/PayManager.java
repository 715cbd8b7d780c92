/*
 * A process-wide singleton that drives one payment at a time. pay first checks that the SDK is
 * initialised, then resets the AccountObserver pay core and records the PayInfo and listener. It
 * marks the payment as in progress and asks ChannelHelper to place the order. The order callback
 * stores a PayResult and opens RechargeActivity on PayStatusFragment. The payResult and paying
 * fields are shared with later calls. verifyPayState reports the stored result through the pay
 * core's listener and then clears paying, and cancelPayment reports a cancelled result the same
 * way. Order data, order history and stored orders all live on the pay core.
 */
package cn.m4399.operate;

import cn.m4399.operate.result.ApiResult;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import cn.m4399.operate.provider.OperateCode;
import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.recharge.RechargeActivity;
import cn.m4399.operate.recharge.order.history.OrderInquirer;
import cn.m4399.operate.recharge.status.PayStatusFragment;
import cn.m4399.operate.support.app.AbsActivity;

import java.util.List;

public class PayManager {

    /**
     * Created when the class loads, so the constructor registers the pay core with
     * ProviderRegistry at that moment.
     */
    private static final PayManager instance = new PayManager();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AccountObserver payCore = new AccountObserver();
    private final ChannelHelper channelHelper = new ChannelHelper();
    private PayResult payResult;
    private boolean ready;
    private boolean paying;

    private PayManager() {
        // The pay core follows the player: a change of account clears its orders.
        ProviderRegistry.getInstance().registerObserver(payCore);
        // When the app is already ready, the pay core is given the current user model at
        // construction time.
        if (ProviderRegistry.getInstance().isApplicationReady()) {
            payCore.update(ProviderRegistry.getInstance(), ProviderRegistry.getInstance().getUserModel());
        }
    }

    public static PayManager getInstance() {
        return instance;
    }

    public SdkBase getPayChannel() {
        return null;
    }

    public PayRequest resetPay() {
        payCore.reset();
        return null;
    }

    /**
     * Close the activity.
     *
     * @param activity provides the {@link FragmentActivity} to be closed.
     * @param status the status of payment after closing.
     */
    public void closeActivity(FragmentActivity activity, int status) {
        // Handle something before exit from pay page.
        PayExitHandler.onExit(status);
        // notifyStatus only clears the paying flag here, so a later verifyPayState reports nothing
        // for this payment.
        notifyStatus(new ApiResult(3, false, status));
        // The activity is finished only when it is non-null and not already finishing.
        if (AppUtils.isActivityAlive(activity)) {
            activity.finish();
        }
    }

    /**
     * Pays for the game: places the order with the billing channel, then shows its state in the
     * recharge pages, which keep asking while it is processing. The listener hears the result
     * when the pages close.
     */
    public void pay(final Activity activity, PayInfo info, PayListener listener) {
        // A true result means the SDK is not initialised in this process. The listener gets
        // PAY_FAILED_SDK_NOT_INIT and no payment state changes.
        if (clearCache()) {
            listener.onResult(OperateCode.PAY_FAILED_SDK_NOT_INIT, ResUtils2.getString("m4399_error_broken_state"));
            return;
        }
        resetPay();
        payCore.payInfo = info;
        addListener(listener);
        // The previous result is cleared under the monitor, so getPayResult returns its fallback
        // until the order callback stores a new one.
        synchronized (this) {
            payResult = null;
            paying = true;
        }
        channelHelper.placeOrder(info, ProviderRegistry.getInstance().getUserModel().uid, new Callback() {
            @Override
            public void onResult(ApiResult result) {
                if (result.isSuccess()) {
                    OrderInfo order = (OrderInfo) result.getData();
                    payCore.orderInfo = order;
                    // A paid order is stored as SUCCESS and an unpaid one as PROCESSING, keyed by
                    // order number; the same code goes into the PayResult.
                    payCore.store.add(order.orderNo, order.paid ? OperateCode.SUCCESS : OperateCode.PROCESSING);
                    setPayResult(new PayResult(order.paid ? OperateCode.SUCCESS : OperateCode.PROCESSING)
                            .withMessage(order.getDetailText()));
                } else {
                    setPayResult(new PayResult(OperateCode.FAILED).withMessage(result.message()));
                }
                // The status page opens after both success and failure, with its refresh extra set
                // to true.
                Bundle args = new Bundle();
                args.putBoolean("PayStatusFragment.KEY_NEED_REFRESH", true);
                AbsActivity.newLauncher(activity, RechargeActivity.class)
                        .setEntryFragment(PayStatusFragment.class).setExtras(args).start();
            }
        });
    }

    synchronized void setPayResult(PayResult result) {
        payResult = result;
    }

    /** The number of the payment's order, once placed. */
    public String getPayOid() {
        // Reads the order stored by the order callback in pay.
        return payCore.orderInfo.orderNo;
    }

    public void addListener(final PayListener listener) {
        payCore.login(listener);
    }

    synchronized void notifyStatus(ApiResult status) {
        Logger2.logFormat("+++++++++++++++++>>>>>: %s, %s, %s", paying, null, status, true);
        if (paying) {
            paying = false;
        }
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void cancelPayment() {
        // The cancelled result is reported through verifyPayState, and then both fields are
        // cleared, so later getPayResult calls return the fallback.
        if (paying) {
            payResult =
                    new PayResult(1)
                            .withMessage(
                                    ResUtils2.getString("m4399_ope_pay_status_cancelled_details"));
            verifyPayState();
            paying = false;
            payResult = null;
        }
    }

    public OrderInquirer getOrderHistory() {
        synchronized (payCore) {
            return payCore.orderHistory;
        }
    }

    public boolean isReady() {
        return ready;
    }

    public boolean clearCache() {
        // True when the SDK's state is gone (not initialised in this process): no pay page can show.
        return !ProviderRegistry.getInstance().isApplicationReady();
    }

    public synchronized void verifyPayState() {
        Logger2.logFormat(
                "*****************>>>>>: %s, %s, %s, %s",
                paying, null, payResult, true);
        if (paying) {
            // A null detail becomes an empty message.
            ApiResult result = new ApiResult(payResult.code, payResult.isSuccess(),
                    payResult.detail == null ? "" : payResult.detail.toString());
            // A failure reaches the game at once, a paid order after the server's pay tips.
            if (!payResult.isSuccess()) {
                payCore.loginListener.onResult(result);
            }
            if (payResult.isSuccess()) {
                payCore.tipsDialog.show(payCore.loginListener);
            }
            // Clearing the flag makes a second call report nothing until pay starts another
            // payment.
            paying = false;
        }
    }

    public PayInfo getPayInfo() {
        return payCore.payInfo;
    }

    public PayModels.Status getPayStatus() {
        return payCore.payStatus;
    }

    public PayResult getPayResult() {
        // With no stored result, a new failure result with the null-details message is built on
        // each call instead of returning null.
        return null == payResult
                ? new PayResult(9)
                        .withMessage(
                                ResUtils2.getString(
                                        "m4399_ope_pay_status_failed_details_null"))
                : payResult;
    }

    public OrderInfo getOrderInfo() {
        return payCore.orderInfo;
    }

    public List getOrders() {
        // Returns the raw list of items on the store's current page.
        return payCore.store.page.items;
    }
}
