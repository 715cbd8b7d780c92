/*
 * Shows the VIP notice dialog once per process. showNotice asks the server whether the notice is
 * on. If it is, showNotice starts a 5 second timer and calls fetchNotice. fetchNotice loads the
 * notice text for the user's state. On success it cancels the timer and shows the dialog. On
 * failure it shows VIP coupons, but only while canShowCoupon is true. When the timer fires,
 * canShowCoupon becomes false and the notice is fetched once more, so the retry never falls back
 * to coupons.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import cn.m4399.operate.coupon.VipCoupons;
import cn.m4399.operate.provider.ProviderRegistry;
import net.Request;
import cn.m4399.operate.result.ApiResult;

import org.json.JSONObject;

public class VipNoticeManager {
    /**
     * The activity is held weakly, so a pending request does not keep a closed screen in memory.
     */
    private static WeakReference activityRef;
    /**
     * Static, so one notice attempt covers every instance. Nothing shown resets it.
     */
    private static boolean noticeShown;
    /**
     * Bound to the main looper, so the timeout Runnable runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Also passed to the dialog. Once the timeout sets it to false, nothing shown sets it back.
     */
    public boolean canShowCoupon = true;
    private static final long NOTICE_TIMEOUT = 5000L;
    // 关闭优惠券兜底后重新查询通知
    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            canShowCoupon = false;
            fetchNotice();
        }
    };

    /**
     * A second call returns at once, even if the first request failed.
     */
    public void showNotice(Activity activity) {
        if (noticeShown) {
            // 屏蔽多次弹出
            return;
        }
        noticeShown = true;

        activityRef = new WeakReference(activity);

        HashMap params = ProviderRegistry.getInstance().getSdkInfo();
        params.put("key", "sdk_pay_vip_notice");

        Request.post().url("https://api.example/openapiv2/label-index.html").setBodyParams(params)
                .enqueueAs(AbstractRequestHandler.class,
                        new Callback() {
                            @Override
                            public void onResult(ApiResult result) {
                                // The VIP notice is on: it is asked for now, and once more after a
                                // while without the coupon fallback.
                                if (result.isSuccess()) {
                                    // The timer is posted before the fetch, so a fetch success can
                                    // cancel it. A fetch failure does not cancel it: after coupons
                                    // are shown, the retry still runs at 5 s with coupons
                                    // disabled.
                                    handler.postDelayed(timeoutRunnable, NOTICE_TIMEOUT);
                                    fetchNotice();
                                }
                            }
                        });
    }


    public void fetchNotice() {
        HashMap params = ProviderRegistry.getInstance().getSdkInfo();
        params.put("state", ProviderRegistry.getInstance().getUserModel().state);

        Request.post().url("https://api.example/openapiv2/boxVip-notice.html").setBodyParams(params)
                .enqueueAs(NoticeCallback.class,
                        new Callback() {
                            @Override
                            public void onResult(ApiResult result) {
                                if (result.isSuccess()) {
                                    // Cancels a pending retry so the notice is not fetched and
                                    // shown twice.
                                    handler.removeCallbacks(timeoutRunnable);

                                    // The stored activity is preferred. If it is gone or was never
                                    // set, the registry's current activity is used, and the stale
                                    // reference is cleared.
                                    if (null != activityRef
                                            && AppUtils.isActivityAlive(
                                            (Activity) activityRef.get())) {
                                        Activity activity = (Activity) activityRef.get();
                                        new VipNoticeDialog(activity, (NoticeCallback) result.getData(), canShowCoupon).show();
                                    } else {
                                        Activity activity = ProviderRegistry.getInstance()
                                                .getActivity();
                                        if (AppUtils.isActivityAlive(activity)) {
                                            new VipNoticeDialog(activity, (NoticeCallback) result.getData(), canShowCoupon).show();
                                        }
                                        if (null != activityRef) {
                                            activityRef.clear();
                                        }
                                    }
                                } else {
                                    // With coupons off, after the timeout, a failed fetch shows
                                    // nothing.
                                    if (canShowCoupon) {
                                        VipCoupons.showVipCoupons();
                                    }
                                }
                            }
                        });
    }

    /**
     * Treats a response as a success only when its code is 200. Missing title or content parse to
     * empty strings.
     */
    static class NoticeCallback implements JsonParsable {
        String title;
        String content;

        @Override
        public boolean isSuccess(int status, JSONObject json) {
            return json.optInt("code") == 200;
        }

        @Override
        public void parse(JSONObject json) {
            title = json.optString("title");
            content = json.optString("content");
        }
    }
}
