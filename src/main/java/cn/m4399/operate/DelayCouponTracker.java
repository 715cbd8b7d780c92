/*
 * Counts down per-coupon delays once per timer tick, keeps them per user in preferences, and shows
 * a banner when coupons reach zero. resume must be called first: it loads the stored map into
 * coupons and starts an AppActiveTimer only while some delay is above zero. Each tick decrements
 * every positive delay. On a worked tick it saves the map, moves ids that have just reached zero
 * into expiredCoupons, and shows the banner if there are any. The timer is stopped on the first
 * tick that finds every delay at zero.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import cn.m4399.operate.provider.AppActiveTimer;
import cn.m4399.operate.provider.ProviderRegistry;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Record coupons whose delay hasn't been expired.
 */
public class DelayCouponTracker {

    /**
     * Coupon id mapped to remaining delay, counted in timer ticks; an entry stays after it reaches
     * zero.
     */
    private final JSONObject coupons = new JSONObject();
    /**
     * Ids already announced, so each coupon triggers the banner at most once per tracker.
     */
    private final ArrayList expiredCoupons = new ArrayList();

    private AppActiveTimer.ThresholdTask countdownTask;
    private AppActiveTimer couponProvider;

    /**
     * Largest remaining delay, or 0 for an empty map; non-numeric values count as 0 through
     * optInt.
     */
    private int maxDelay() {
        int delay = 0;
        Iterator<String> keys = coupons.keys();
        while (keys.hasNext()) {
            String couponId = keys.next();
            int couponDelay = coupons.optInt(couponId);
            if (couponDelay > delay) {
                delay = couponDelay;
            }
        }
        return delay;
    }

    /**
     * Lowers each positive delay by one and never goes below zero, so {a:2, b:0} becomes {a:1,
     * b:0}.
     */
    private void tickDelays() {
        try {
            Iterator<String> keys = coupons.keys();
            while (keys.hasNext()) {
                String couponId = keys.next();
                int couponDelay = (int) coupons.get(couponId);
                if (couponDelay > 0) {
                    coupons.put(couponId, --couponDelay);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stop the timer.
     */
    public void stopTimer() {
        // Both references are cleared, so the next startCountdown builds a fresh timer and task.
        if (couponProvider != null && countdownTask != null) {
            couponProvider.stop();
            couponProvider.removeTickListener(countdownTask);
            couponProvider = null;
            countdownTask = null;
        }
    }

    /**
     * Restart the timer when any coupon still has a delay.
     */
    private void restartTimer() {
        // With nothing left to count, the current timer, if any, is left as it is.
        if (maxDelay() <= 0) return;

        stopTimer();
        startCountdown();
    }

    // Countdown ends until all delays of coupons are expired.
    private void startCountdown() {
        couponProvider = new AppActiveTimer(1L);
        // The task's limit is the largest delay at the moment of start, so coupons added later do
        // not raise it until a restart.
        countdownTask = new AppActiveTimer.ThresholdTask(maxDelay()) {
            @Override
            public void onTick(boolean worked, long counted, long limit, long period) {
                // The check runs before the decrement, so {a:1} ticks to 0 first and the timer
                // stops on the next tick; the rest of this tick still runs after stopTimer.
                if (maxDelay() <= 0) {
                    stopTimer();
                }
                tickDelays();

                if (worked) {
                    saveDelayCoupons();
                    // If new coupons that expired found, should show banner immediately.
                    boolean hasExpired = collectExpired();
                    if (hasExpired) {
                        showCouponBanner();
                    }
                }
            }
        };

        couponProvider.addTickListener(countdownTask);
        couponProvider.start();
    }

    private void showCouponBanner() {
        Activity activity = ProviderRegistry.getInstance().getActivity();
        MessageToast.getInstance()
                .setIcon(ResUtils2.getDrawable((ResUtils2.getDrawableId("m4399_ope_banner_coupon"))))
                .setAction(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (ProviderRegistry.getInstance().getPayProvider() != null) {
                            ProviderRegistry.getInstance().getPayProvider().onCouponBannerClicked();
                        }
                        ProviderRegistry.getInstance().getActivity();
                        ProviderRegistry.getInstance().getLegacyConfig();
                    }
                }).setDuration(3000L, false)
                .setOffset(!NavBarUtils.navBarVisible
                        || StatusBarHelper.getNavBarHeight() != 0 ? NavBarUtils.getNavBarOffset(false, activity) : 0)
                .show(true);
    }

    /**
     * Key is the user's uid plus "-DELAY-COUPON"; a missing or unparsable value yields an empty
     * map.
     */
    private JSONObject loadDelayCoupons() {
        String tag = ProviderRegistry.getInstance().getUserModel().uid + "-DELAY-COUPON";
        String ids = Prefs.getString(tag, "");
        if (TextUtils.isEmpty(ids)) return new JSONObject();

        try {
            return new JSONObject(ids);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private void saveDelayCoupons() {
        String tag = ProviderRegistry.getInstance().getUserModel().uid + "-DELAY-COUPON";

        // An empty map removes the key, so the next load sees nothing, not "{}".
        if (coupons.length() == 0) {
            Prefs.remove(tag);
        } else {
            Prefs.putString(tag, coupons.toString());
        }
    }

    // Record newly expired coupons; returns true if any were found.
    private boolean collectExpired() {
        Iterator<String> keys = coupons.keys();
        boolean foundNew = false;
        while (keys.hasNext()) {
            String couponId = keys.next();
            // Only ids at exactly 0 that are not yet announced count as new.
            if (coupons.optInt(couponId) == 0 && !expiredCoupons.contains(couponId)) {
                foundNew = true;
                expiredCoupons.add(couponId);
            }
        }
        return foundNew;
    }

    private void restoreCoupons() {
        JSONObject s = loadDelayCoupons();
        try {
            Iterator<String> keys = s.keys();
            while (keys.hasNext()) {
                String couponId = keys.next();
                // Every stored id is copied into memory, including ids not yet known.
                if (!s.isNull(couponId)) {
                    // A stored value overwrites an in-memory delay for the same id, and null
                    // values are skipped.
                    coupons.put(couponId, s.get(couponId));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Get coupons with their remaining delays.
     *
     * @return coupon ids mapped to delays
     */
    public JSONObject getCoupons() {
        // Returns the live map, so changes made by a caller alter the countdown.
        return coupons;
    }

    /** The coupons with their remaining delays, as the user centre tells its page. */
    public JSONObject getCouponStatus() {
        return getCoupons();
    }

    /**
     * Restore coupons from preferences and restart the timer.
     */
    public void resume() {
        // Restoring first matters because restartTimer reads maxDelay from the restored map.
        restoreCoupons();
        restartTimer();
    }

}
