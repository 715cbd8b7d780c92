/*
 * Posts the confirmed purchase to a report URL on a background schedule. CheckFragment sets the
 * URL and uid from the game box result, then calls startReporting. That call returns at once when
 * there is no URL. Otherwise it schedules a repeating task. Each run checks shouldSkipReport and
 * then sends a synchronous POST with the uid, a duration and the game package from PadFlowHelper.
 */
package cn.m4399.operate.flavor.pad;

import android.app.KeyguardManager;
import android.content.Context;
import android.text.TextUtils;

import cn.m4399.operate.AppUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.Request;

// 购买结果上报器：
// 网络可用、上报地址有效，且锁屏时已有 uid 的情况下，定时上报。
class PurchaseReporter {
    private String reportUrl, uid;

    void setReportUrl(String reportUrl) {
        this.reportUrl = reportUrl;
    }

    void setUid(String uid) {
        this.uid = uid;
    }

    private boolean shouldSkipReport(Context context) {
        // 上报时，是否满足前提条件
        KeyguardManager manager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // True while the lock screen restricts input. In that case the report also needs a uid.
        boolean inKeyguardRestrictedInput = manager.inKeyguardRestrictedInputMode();

        boolean lack = !AppUtils.isNetworkAvailable() ||
                (inKeyguardRestrictedInput && TextUtils.isEmpty(uid)) ||
                TextUtils.isEmpty(reportUrl);

        return lack;
    }

    public void startReporting(final Context context) {
         if (TextUtils.isEmpty(reportUrl)) {
            return;
        }

        // A new single-thread scheduler is created on each call. The first run comes 6 seconds
        // after scheduling and then repeats every 6 seconds, at a fixed rate.
        Executors.newScheduledThreadPool(1).scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if (!shouldSkipReport(context)) {
                    // 前提条件具备，则上报
                    Map<String, String> params = new HashMap<>();
                    params.put("uid", uid);
                    // The duration sent matches the 6-second period. The package goes under the
                    // key "packag", as written.
                    params.put("duration", String.valueOf(6));
                    params.put("packag", PadFlowHelper.gamePackage);

                    if (!TextUtils.isEmpty(reportUrl)) {
                        Request.post()
                               .url(reportUrl)
                               .setBodyParams(params)
                               .executeSync();
                    }
                }
            }
        }, 6L, 6, TimeUnit.SECONDS);    // 每 6 秒上报一次
    }
}
