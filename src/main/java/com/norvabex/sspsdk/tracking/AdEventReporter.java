/*
 * Turns playback, click, close, reward, conversion and download events for an ad order into
 * tracking, statistics and feedback reports, through one shared instance. Most events are filtered
 * by the order's markTracked or markEventTracked flags, so a repeated event is not sent twice on
 * those channels. Impressions can spread to sibling orders at the same or an earlier time
 * position. Progress updates run on the event executor and feed quartile and trueview events back
 * into reportAdEvent. When the feature switch is on, an impression or click on a direct-download
 * order can also insert or update a stored APK download record.
 */
package com.norvabex.sspsdk.tracking;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.norvabex.sspsdk.download.ApkDownloadConfig;
import com.norvabex.sspsdk.download.ApkDownloadDao;
import com.norvabex.sspsdk.component.webview.ApkFileUtils;
import com.norvabex.sspsdk.constant.AdEvent;
import com.norvabex.sspsdk.constant.AdSlotType;
import com.norvabex.sspsdk.constant.AdType;
import com.norvabex.sspsdk.constant.ClickArea;
import com.norvabex.sspsdk.constant.ExtraKey;
import com.norvabex.sspsdk.core.feature.FeatureSwitch;
import com.norvabex.sspsdk.core.ad.AdOrder;
import com.norvabex.sspsdk.core.ad.AdRuleChecker;
import com.norvabex.sspsdk.feedback.FeedbackReporter;
import com.norvabex.sspsdk.thread.ThreadManager;
import com.norvabex.sspsdk.util.AppContext;
import com.norvabex.sspsdk.util.DataUtils;

import java.util.List;
import java.util.Map;

/**
 * Ad event reporter.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class AdEventReporter {

    /**
     * Volatile so that a thread taking the unlocked fast path in getInstance sees a fully built
     * instance.
     */
    private static volatile AdEventReporter instance = null;

    public static AdEventReporter getInstance() {
        if (instance != null) {
            return instance;
        }

        // Double-checked locking: only the first caller or callers race into this block, and the
        // inner null check keeps it to one instance.
        synchronized (AdEventReporter.class) {
            if (instance == null) {
                instance = new AdEventReporter();
            }
        }
        return instance;
    }

    private AdEventReporter() {}

    /**
     * Sends the impression to tracking, a background task for mini-drama orders, sibling
     * impressions and feedback, in that order.
     */
    private void reportImpression(@NonNull AdOrder adOrder) {
        // Nothing at all is sent, siblings included, unless markTracked accepts the impression for
        // this order.
        if (!adOrder.markTracked(TrackingEvent2.TRACKING_IMPRESSION)) {
            return;
        }
        adOrder.getExtra(ExtraKey.KEY_AD_VIEW_RECT);
        adOrder.getExtra(ExtraKey.KEY_TOKEN_VIEW_COORDINATE);
        TrackingReporter.getInstance().report(TrackingEvent2.TRACKING_IMPRESSION, adOrder);
        if (adOrder.isMiniDramaAd()) {
            ThreadManager.getBackgroundExecutor().execute(new ImpressionTask(adOrder));
        }
        // Group type 0 reports only siblings at the same or an earlier position, not all of them.
        reportGroupImpressions(adOrder, 0);

        FeedbackReporter.getInstance().report(adOrder, AdEvent.AD_EVENT_IMPRESSION, null);
    }

    /**
     * report impressions of sibling orders.
     */
    public void reportSiblingImpressions(@NonNull AdOrder adOrder) {
        // Uses the same group type 0 as an impression, without marking or reporting the order
        // itself.
        reportGroupImpressions(adOrder, 0);
    }

    /**
     * The tracking and statistics parts are guarded by separate flags, so one can still go out
     * after the other has been sent.
     */
    private void reportComplete(@NonNull AdOrder adOrder) {
        if (adOrder.markTracked(TrackingEvent2.TRACKING_COMPLETE)) {
            TrackingReporter.getInstance().report(TrackingEvent2.TRACKING_COMPLETE, adOrder);
        }
        if (adOrder.markEventTracked(StatEventType.AD_COMPLETE)) {
            StatManager.getInstance().report(StatEventType.AD_COMPLETE, adOrder);
            FeedbackReporter.getInstance().report(adOrder, AdEvent.AD_EVENT_COMPLETE, null);
        }
        // For roll ads, completion is the point where group type 1 may report every sibling at
        // once.
        if (AdSlotType.ROLL.equals(adOrder.getAdType())) {
            reportGroupImpressions(adOrder, 1);
        }
    }

    /**
     * update play duration.
     */
    public void reportProgress(@NonNull AdOrder adOrder, int progress) {
        // The duration is stored right away, on the caller's thread; the threshold checks run
        // later on the event executor.
        adOrder.setPlayDuration(progress);
        ThreadManager.getEventExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Thresholds use integer division, e.g. duration 20000: 1Q needs progress over
                // 5000, MID over 10000, 3Q over 15000. With duration 0 any positive progress
                // passes all three.
                int duration = adOrder.getDuration();
                if (progress > (duration / 4)) {
                    // Every update past a threshold calls reportAdEvent again; the flags there
                    // keep each quartile to one report.
                    reportAdEvent(adOrder, AdEvent.AD_EVENT_1Q, null);
                }
                if (progress > (duration / 2)) {
                    reportAdEvent(adOrder, AdEvent.AD_EVENT_MID, null);
                }
                if (progress > ((duration * 3) / 4)) {
                    reportAdEvent(adOrder, AdEvent.AD_EVENT_3Q, null);
                }
                // A negative impression time turns the progress-based trueview off.
                int impressionTime = adOrder.getImpressionTime();
                if (impressionTime >= 0 && progress >= impressionTime) {
                    reportAdEvent(adOrder, AdEvent.AD_EVENT_TRUEVIEW, null);
                }
            }
        });
    }

    /**
     * Reports impressions for siblings whose time position matches the order's, or comes before
     * it, or for all siblings when the rule checker matches the order. Group type 1 only matters
     * for roll ads.
     */
    private void reportGroupImpressions(@NonNull AdOrder adOrder,
                                        @IntRange(from = 0, to = 1) int groupType) {
        // The stat manager gets this order's config even when there are no siblings.
        StatManager.getInstance().setAdConfig(adOrder.getAdConfig());

        String adOrderPosition = adOrder.getTimePosition();
        List<AdOrder> siblings = adOrder.getSiblingOrders();
        if (siblings == null) {
            return;
        }
        AdRuleChecker adRuleChecker = adOrder.getAdSlot();
        boolean isReportRoll = false;
        boolean isReportIncentive = false;
        boolean isReportAll = false;
        // A roll ad reports all siblings only from reportComplete (group type 1); an inner native
        // reward ad does so on any group type.
        if (AdSlotType.ROLL.equals(adOrder.getAdType())) {
            if (adRuleChecker.matches(adOrder.getOrder()) && groupType == 1) {
                isReportAll = true;
            }
            isReportRoll = true;
        } else if (AdSlotType.INNERNATIVEREWARD.equals(adOrder.getAdType())) {
            if (adRuleChecker.matches(adOrder.getOrder())) {
                isReportAll = true;
            }
            isReportIncentive = true;
        }
        // Only the part before the first comma is compared, e.g. "15,30" becomes "15".
        if (adOrderPosition != null) {
            int comma = adOrderPosition.indexOf(",");
            if (-1 != comma) {
                adOrderPosition = adOrderPosition.substring(0, comma);
            }
        }
        for (AdOrder order : siblings) {
            String tmp = order.getTimePosition();
            if (tmp != null) {
                int comma = tmp.indexOf(",");
                if (-1 != comma) {
                    tmp = tmp.substring(0, comma);
                }
            }
            // Positions compare as numbers when both parse, else as strings; a null order position
            // reports every sibling, and a null sibling position is never taken as earlier.
            if (adOrderPosition == null || adOrderPosition.equals(tmp)
                || isReportAll
                || (isReportRoll && tmp != null && comparePosition(adOrderPosition, tmp) > 0)
                || (isReportIncentive && tmp != null && comparePosition(adOrderPosition, tmp) > 0)) {
                // Each sibling has its own impression flag, so repeated group calls report it
                // once.
                if (order.markTracked(TrackingEvent2.TRACKING_IMPRESSION)) {
                    TrackingReporter.getInstance().report(TrackingEvent2.TRACKING_IMPRESSION, order);
                }
            }
        }
    }

    /**
     * Numeric when both strings parse, e.g. "10" against "9.5" is positive. If either fails, falls
     * back to string order, where "10" against "9" is negative.
     */
    private static int comparePosition(@NonNull String a, @NonNull String b) {
        try {
            return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }

    /**
     * Report creative events.
     *
     * @param adEvent ad event
     */
    public void reportCreativeEvent(@NonNull AdOrder adOrder, AdEvent adEvent, Map<String, String> eventData) {
        // Dispatches on the event's ordinal, so the case numbers depend on the constant order in
        // AdEvent. Only the four listed ordinals reach statistics.
        switch (adEvent.ordinal()) {
            case 0: /* fetch event */
                StatManager.getInstance().reportWithData(StatEventType.CREATIVE_LOADING, adOrder, eventData);
                break;
            case 1: /* fetch success event */
                StatManager.getInstance().reportWithData(StatEventType.CREATIVE_SUCCESS, adOrder, eventData);
                break;
            case 5: /* fetch error event */
                StatManager.getInstance().reportWithData(StatEventType.CREATIVE_HTTP_ERROR, adOrder, eventData);
                break;
            case 6: /* fetch timeout event */
                StatManager.getInstance().reportWithData(StatEventType.CREATIVE_HTTP_TIMEOUT, adOrder, eventData);
                break;
            default:
                break;
        }
        // Feedback is sent for every creative event, whatever its ordinal.
        FeedbackReporter.getInstance().report(adOrder, adEvent, null);
    }

    /**
     * Report ad events.
     *
     * @param adOrder   ad order
     * @param adEvent   ad event
     * @param eventData ad event data
     */
    public void reportAdEvent(@NonNull AdOrder adOrder, AdEvent adEvent, Map<ExtraKey, Object> eventData) {
        if (adOrder == null) return;

        // Extras are merged into the order before the switch, so the reports below can read them.
        if (eventData != null) {
            adOrder.setExtras(eventData);
        }
        switch (adEvent.ordinal()) {
            // For a roll ad, starting playback is also its impression.
            case 12:/* play event */
                if (AdSlotType.ROLL.equals(adOrder.getAdType())) {
                    reportImpression(adOrder);
                }
                if (adOrder.markTracked(TrackingEvent2.TRACKING_START)) {
                    TrackingReporter.getInstance().report(TrackingEvent2.TRACKING_START, adOrder);
                }
                if (adOrder.markEventTracked(StatEventType.AD_START)) {
                    StatManager.getInstance().report(StatEventType.AD_START, adOrder);
                    FeedbackReporter.getInstance().report(adOrder, AdEvent.AD_EVENT_START, null);
                }
                break;
            case 11: /* impression event */
                reportImpression(adOrder);
                break;
            case 13:/* play to 1/4 event */
                if (adOrder.markTracked(TrackingEvent2.TRACKING_1Q)) {
                    TrackingReporter.getInstance().report(TrackingEvent2.TRACKING_1Q, adOrder);
                }
                if (adOrder.markEventTracked(StatEventType.AD_1Q)) {
                    StatManager.getInstance().report(StatEventType.AD_1Q, adOrder);
                    FeedbackReporter.getInstance().report(adOrder, AdEvent.AD_EVENT_1Q, null);
                }
                break;
            case 14: /* play to 1/2 event */
                if (adOrder.markTracked(TrackingEvent2.TRACKING_MID)) {
                    TrackingReporter.getInstance().report(TrackingEvent2.TRACKING_MID, adOrder);
                }
                if (adOrder.markEventTracked(StatEventType.AD_MID)) {
                    StatManager.getInstance().report(StatEventType.AD_MID, adOrder);
                    FeedbackReporter.getInstance().report(adOrder, AdEvent.AD_EVENT_MID, null);
                }
                break;
            case 15: /* play to 3/4 event */
                if (adOrder.markTracked(TrackingEvent2.TRACKING_3Q)) {
                    TrackingReporter.getInstance().report(TrackingEvent2.TRACKING_3Q, adOrder);
                }
                if (adOrder.markEventTracked(StatEventType.AD_3Q)) {
                    StatManager.getInstance().report(StatEventType.AD_3Q, adOrder);
                    FeedbackReporter.getInstance().report(adOrder, AdEvent.AD_EVENT_3Q, null);
                }
                break;
            case 16: /* stop event */
                // a stop close to the end of the video also counts as completion
                if (adOrder.getDuration() <= adOrder.getPlayDuration() + 1000) {
                    reportComplete(adOrder);
                }
                if (adOrder.markEventTracked(StatEventType.ST_VIDEO_PLAY_DURATION)) {
                    adOrder.getPlayDuration();
                    StatManager.getInstance().reportStatistic(StatEventType.ST_VIDEO_PLAY_DURATION, adOrder, null);
                    FeedbackReporter.getInstance().report(adOrder, AdEvent.AD_EVENT_STOP, null);
                }
                // Non-roll orders clear their event flags on stop, so a replay can report its
                // events again.
                if (!AdSlotType.ROLL.equals(adOrder.getAdType())) {
                    adOrder.resetEventBits();
                }
                // Buffered statistics are flushed on stop and on close.
                StatManager.getInstance().flush();
                break;
            case 17: /* complete event */
                reportComplete(adOrder);
                break;
            case 20: /* click event */
                ClickArea clickArea = adOrder.getClickArea();
                // Clicks with no area, an area code of 0 or an unknown click type send nothing.
                if (clickArea != null && clickArea.getCode() != 0
                        && !AdType.UNKNOWN.equals(adOrder.getClickType())) {
                    // avoid click event send repeatedly.
                    long now = System.currentTimeMillis();
                    // The order's start time is reused as the last-click time: a click 300 ms
                    // after the previous one is dropped, one 600 ms after is sent and resets the
                    // stamp.
                    if (now - adOrder.getStartTime() > 500) {
                        adOrder.setStartTime(now);
                        adOrder.nextSequence();
                        // Only the first matching branch runs: tracking click, then stat click,
                        // then close or negative.
                        if (clickArea.isTrackingClick()) { // click ad
                            TrackingReporter.getInstance().report(TrackingEvent2.TRACKING_CLICK, adOrder);
                        } else if (clickArea.isStatClick()) { // click log
                            StatManager.getInstance().reportStatistic(StatEventType.ST_CLICK, adOrder, null);
                        } else if (ClickArea.CLOSE.equals(clickArea) || ClickArea.NEGATIVE.equals(clickArea)) { // close view
                            // Splash and interstitial closes go to statistics; other ad types send
                            // a close tracking event.
                            if (AdSlotType.SPLASH.equals(adOrder.getAdType()) || AdSlotType.INTERSTITIAL.equals(adOrder.getAdType())) {
                                StatManager.getInstance().reportStatistic(StatEventType.ST_CLOSE, adOrder, null);
                            } else {
                                TrackingReporter.getInstance().report(TrackingEvent2.TRACKING_CLOSE, adOrder);
                            }
                        }
                        FeedbackReporter.getInstance().report(adOrder, AdEvent.AD_EVENT_CLICK, null);
                        // some clicks on a pre-roll ad also count as a trueview
                        if(adOrder.isPreRollAd() && clickArea.isTrueViewClick() && adOrder.markTracked(TrackingEvent2.TRACKING_TRUEVIEW)){
                            adOrder.setExtra(ExtraKey.KEY_TRUEVIEW_TYPE, DataUtils.toTrueViewType(clickArea));
                            TrackingReporter.getInstance().report(TrackingEvent2.TRACKING_TRUEVIEW, adOrder);
                            FeedbackReporter.getInstance().report(adOrder, AdEvent.AD_EVENT_TRUEVIEW, null);
                        }
                    }
                }
                break;
            case 21:/* close event */
                if (adOrder.markTracked(TrackingEvent2.TRACKING_CLOSE)) {
                    TrackingReporter.getInstance().report(TrackingEvent2.TRACKING_CLOSE, adOrder);
                    FeedbackReporter.getInstance().report(adOrder, AdEvent.AD_EVENT_CLOSE, null);
                }
                StatManager.getInstance().flush();
                break;
            case 18: /* trueview event */
                if (adOrder.markTracked(TrackingEvent2.TRACKING_TRUEVIEW)) {
                    // A trueview reached this way is tagged with type 1, while a click-driven one
                    // takes its type from the click area.
                    adOrder.setExtra(ExtraKey.KEY_TRUEVIEW_TYPE, 1);
                    TrackingReporter.getInstance().report(TrackingEvent2.TRACKING_TRUEVIEW, adOrder);
                    FeedbackReporter.getInstance().report(adOrder, AdEvent.AD_EVENT_TRUEVIEW, null);
                }
                break;
            case 25: /* incentivetask event */
                if (adOrder.markTracked(TrackingEvent2.TRACKING_INCENTIVETASK)) {
                    TrackingReporter.getInstance().report(TrackingEvent2.TRACKING_INCENTIVETASK, adOrder);
                    StatManager.getInstance().report(StatEventType.AD_REWARD, adOrder);
                    FeedbackReporter.getInstance().report(adOrder, AdEvent.AD_EVENT_INCENTIVETASK, null);
                }
                break;
            case 24:/* conversion event */
                if (adOrder.markTracked(TrackingEvent2.TRACKING_CONVERSION)) {
                    TrackingReporter.getInstance().report(TrackingEvent2.TRACKING_CONVERSION, adOrder);
                    FeedbackReporter.getInstance().report(adOrder, AdEvent.AD_EVENT_DEEPLINK, null);
                }
                break;
            default:
                break;
        }

        // Runs after the switch for every event, including ordinals the switch ignores.
        int clickPoint = adOrder.getLastClickPoint();
        if (FeatureSwitch.isEnabled()) {
            int dbEventType = 0;
            // Only an impression with click point 0 or a click with click point 5 continues; any
            // other pair returns here.
            if (clickPoint == 0 && adEvent == AdEvent.AD_EVENT_IMPRESSION) {
                dbEventType = 0;
            } else if (clickPoint == 5 && adEvent == AdEvent.AD_EVENT_CLICK) {
                dbEventType = 5;
            } else {
                return;
            }
            // A record is kept only for direct-download orders with tunnel data and an APK name
            // whose file is not yet present.
            if (AdType.DIRECT_DOWNLOAD.equals(adOrder.getClickType()) && !TextUtils.isEmpty(adOrder.getAdTunnelData())) {
                String apkName = adOrder.getCreativeObject().optString("apkName");
                if (!TextUtils.isEmpty(apkName) && !ApkFileUtils.hasApkFile(apkName)) {
                    Context context = AppContext.getContext();
                    ApkDownloadConfig apkDownloadConfig = ApkDownloadDao.getInstance(context).findByKey(apkName);
                    if (apkDownloadConfig == null) {
                        // A new record stores the click-through URL as its download URL, together
                        // with the event type chosen above.
                        ApkDownloadDao.getInstance(context).insertConfig(new ApkDownloadConfig.ApkDownloadConfigBuilder()
                                .setApkName(apkName).setDownloadUrl(adOrder.getClickThroughUrl())
                                .setExtraJson(adOrder.getAdTunnelData()).setDbEventType(dbEventType)
                                .build());
                    } else {
                        // An existing record, found by its key (the APK name), gets the new extra
                        // data; its event type stays as first written.
                        ApkDownloadDao.getInstance(context).updateConfig(new ApkDownloadConfig.ApkDownloadConfigBuilder()
                                .setApkName(apkName).setDbEventType(apkDownloadConfig.getDbEventType())
                                .setExtraJson(adOrder.getAdTunnelData()).build());
                    }
                }
            }
        }
    }

    /**
     * Report download events.
     *
     * @param adId          Ad id
     * @param url           tracking url
     * @param adDownloadEvt ad download event
     */
    public void reportDownloadEvent(String adId, @NonNull String url, AdEvent adDownloadEvt, Map<ExtraKey, Object> eventData) {
        // The tracking URL is reported for ordinals 30 to 32 only, but feedback by ad id is sent
        // for every download event.
        switch (adDownloadEvt.ordinal()) {
            case 30:
                TrackingReporter.getInstance().reportUrl(TrackingEvent2.TRACKING_DOWNLOAD, url, eventData);
                break;
            case 31:
                TrackingReporter.getInstance().reportUrl(TrackingEvent2.TRACKING_DOWNLOADED, url, eventData);
                break;
            case 32:
                TrackingReporter.getInstance().reportUrl(TrackingEvent2.TRACKING_INSTALLED, url, eventData);
                break;
            default:
                break;
        }
        FeedbackReporter.getInstance().reportById(adId, adDownloadEvt, eventData);
    }
}
