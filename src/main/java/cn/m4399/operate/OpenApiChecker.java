package cn.m4399.operate;

import android.os.CountDownTimer;

import cn.m4399.operate.result.ApiResult;
import net.Request;

/**
 * Checks the open API once and throttles later requests with a cooldown.
 *
 * <p>Each allowed request starts a cooldown of 15 seconds, growing by 5 seconds after each
 * finished cooldown up to 30 seconds. Requests during a cooldown are rejected.
 */
public abstract class OpenApiChecker {
    private static CountDownTimer cooldownTimer;
    private static boolean checked;
    private static boolean requesting;
    private static int cooldownSeconds = 0;
    private static int failureCount = 0;

    /**
     * Only the first successful check hits the network; after that every call goes straight to the
     * cooldown logic. Calls made while a request is running get no callback at all.
     */
    public static void check(final Callback callback) {
        if (checked) {
            respond(callback);
        } else if (!requesting) {
            requesting = true;

            Request.get()
                    .url("https://api.example/openapiv2/check.html")
                    .enqueue(
                            new Callback() {
                                @Override
                                public void onResult(ApiResult res) {
                                    // Cleared before the callback so a failed check can be retried
                                    // on the next call.
                                    requesting = false;
                                    if (res.isSuccess()) {
                                        checked = true;
                                        respond(callback);
                                    } else {
                                        checked = false;
                                        // A failed check still lets the caller proceed, but it is
                                        // not marked checked, so the next call requests again.
                                        callback.onResult(ApiResult.PASS);
                                        ToastUtils.show(
                                                ResUtils2.getString("m4399_ope_network_error"));
                                    }
                                }
                            });
        }
    }

    private static void respond(Callback callback) {
        checked = true;
        // Either counter counts as cooling down: the seconds left, or a timer not yet finished.
        if (cooldownSeconds > 0 || null != cooldownTimer) {
            // Frequent non-cooling requests are ignored.
            callback.onResult(ApiResult.BLOCKED);
            ToastUtils.show(ResUtils2.getString("m4399_ope_main_retry_request_frequent"));
        } else {
            // failureCount rises after each finished cooldown, so this toast appears for every
            // pass after the first cooldown.
            if (failureCount > 0) {
                ToastUtils.show(ResUtils2.getString("m4399_ope_request_error"));
            }
            // Make a request and start to cool down.
            startCooldown();
            callback.onResult(ApiResult.PASS);
        }
    }

    private static void startCooldown() {
        // 15, 20, 25, ..., max 30
        cooldownSeconds = failureCount * 5 + 15;
        cooldownTimer =
                new CountDownTimer(cooldownSeconds * 1000L, 1000) {
                    @Override
                    public void onTick(long l) {
                        // Keeps a rough count of seconds left; CountDownTimer may skip ticks, so
                        // onFinish resets it to zero.
                        cooldownSeconds--;
                    }

                    @Override
                    public void onFinish() {
                        if (failureCount < 3) {
                            failureCount++;
                        }
                        // Nulling the timer ends the cooldown for respond, together with
                        // cooldownSeconds being reset to zero.
                        cooldownSeconds = 0;
                        cooldownTimer.cancel();
                        cooldownTimer = null;
                    }
                };
        cooldownTimer.start();
    }
}
