/*
 * Holds one ad order and derives its display, billing and tracking data. parseOrder fills the
 * fields from a server order object: it picks a media URL from the slot type and template, stops
 * early when there is no URL and the order is not a download type, and otherwise reads click,
 * duration, skip, impression, reward and tracking settings. It then registers tracking sources by
 * name, which getTrackingUrls and buildTrackingJson read. The slot type comes from the slot's
 * config in the constructor, and parseOrder branches on it, so parsing must follow construction.
 * Two bit masks, guarded by the object lock, let callers report each tracking and status event
 * only once.
 */
package com.norvabex.sspsdk.core.ad;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.norvabex.sspsdk.base.SdkContext;
import com.norvabex.sspsdk.component.webview.ApkFileUtils;
import com.norvabex.sspsdk.constant.AdSlotType;
import com.norvabex.sspsdk.constant.AdType;
import com.norvabex.sspsdk.constant.ClickArea;
import com.norvabex.sspsdk.constant.DeliverType;
import com.norvabex.sspsdk.constant.ExtraKey;
import com.norvabex.sspsdk.ad.DeviceInfo;
import com.norvabex.sspsdk.tracking.StatEventType;
import com.norvabex.sspsdk.tracking.TrackingEvent2;
import com.norvabex.sspsdk.feedback.FeedbackReporter;
import com.norvabex.sspsdk.util.DataUtils;
import com.norvabex.sspsdk.util.Logger2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Represents an advertising order that contains all information about a given ad.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class AdOrder {

    /**
     * Slot checker that owns this order. It supplies the slot key, the ad config, and the sibling
     * and position order lists. Most getters dereference it without a null check, so it must be
     * set.
     */
    private AdRuleChecker mAdSlot = null;
    private DeliverType deliverType = DeliverType.DELIVER_UNSUPPORTED;
    private AdType clickType = AdType.UNKNOWN;
    /**
     * Set from the slot's config in the constructor and left as UNKNOW when the config is null.
     * parseOrder chooses URL, skip and reward defaults from it.
     */
    private AdSlotType mAdType = AdSlotType.UNKNOW;
    private boolean valid = true;
    private boolean playable = false;
    private int adSlotId = 0;
    private int mOrder = 0;
    private int mOrderItemType = 0;
    private int mDuration = 0;
    /**
     * Milliseconds; -1 means no impressionTime was parsed, and getImpressionTime then falls back
     * to the billing points below.
     */
    private int impressionTime = -1;
    private int skipTime = 0;
    /**
     * Billing point in milliseconds, used before the first view; it is only replaced from
     * "billingPoint" when the order has no impressionTime string.
     */
    private int apBillingTime = 5000;
    /**
     * Billing point in milliseconds, used once viewCount is above zero.
     */
    private int cpBillingTime = 0;
    /**
     * Seconds from the order converted to milliseconds; it is only added to the total duration for
     * skippable pre-roll delivery.
     */
    private int guideShowDuration = 0;
    private long dspId = 0;
    private int billingClickTimes = 0;
    /**
     * getStatusExtra appends this object directly, which writes its current value.
     */
    private AtomicInteger playDuration = new AtomicInteger(0);
    /**
     * Incremented only by nextSequence; zero means the order has not been shown yet.
     */
    private int viewCount = 0;
    private int needShowAppInfo = 0;
    private int downloadShowDialog = 0;
    /**
     * One bit per StatEventType.bit, set as 1L << bit, so bits must stay within 0..63 to be
     * distinct. resetEventBits clears this mask.
     */
    private long eventBits = 0;
    /**
     * TrackingEvent2 flags OR-ed together by markTracked. Nothing in this class clears them, so
     * once-only tracking survives resetEventBits.
     */
    private long trackedBits = 0;
    private long startTime = 0;
    private String timePosition;
    private String creativeId;
    private String orderItemId;
    private String templateType = "";
    private String lpSdkUrl = "";
    private String adPbCustomInfo = "";
    private String creativeType;
    private String adTunnelData;
    private String adExtras = "";
    private String clickThroughUrl;
    /**
     * Tracking sources keyed by "thirdParty", "cupidTracking", "adxTracking" or "qilinTracking".
     * Putting a source under an existing key replaces it, and HashMap gives buildTrackingJson no
     * fixed key order.
     */
    private final Map<String, TrackingSource> trackers = new HashMap<>();
    private String playUrl = "";
    /**
     * Null when the order has no "creativeObject"; getCreativeObject then hands out an empty
     * object.
     */
    private JSONObject creativeObject = null;
    /**
     * Set by the constructor and replaced by parseOrder once the order passes the URL check.
     */
    private int[] trackingTimeouts;
    /**
     * ConcurrentHashMap rejects null keys and values, which is why setExtra and setExtras remove
     * on a null value and skip null keys.
     */
    private final Map<ExtraKey, Object> extras = new ConcurrentHashMap<>();
    private int downloadToolType = 0;
    private int firstDownloadType = 0;
    private String downloadPackageName;
    private String downloadDeepLink;
    private String appName = "";
    private String appIcon = "";
    private int creativeOrientation;
    // Reason why no playable url is available.
    private String noUrlReason = "";
    private int rewardTiming;
    private int rewardAmount = 0;
    private String exitDialogTitle = "";
    private String countDownTitle = "";
    private String rewardedCountDownTitle = "";
    private int[] videoPlayerTimeouts;
    /**
     * Copied from DeviceInfo when the order is created, and changed later only through
     * setSdkEnabled.
     */
    private boolean sdkEnabled = DeviceInfo.sdkEnabled;
    private int lastClickPoint;
    private String autoOpenUrl;
    private String dspName;
    /**
     * Event name to URL value, read by getTransparentEvent and for the start URL in
     * trackingParams; callers check it for null.
     */
    private Map<String, Object> transparentEventUrls;
    int priIndustryId;
    String albumId;
    String tvId;
    String playerLink;
    String impressionId;
    int rewardPopStyle = 0;
    int rewardLoadTimes = 0;
    int rewardTimes = 1;
    int webViewDownloadInterceptor = 0;
    private int feInrc;
    int verifyByServer;
    int verifyAdvanceTime;
    int playStyle = 0;
    int viewStyle = 0;
    private String adnCodeId;
    private String adm;
    private String adnTokenKey;
    /**
     * Only set by the "roll" template branches; getPlayableUrl prefers it when non-empty.
     */
    private String h265Url;
    private String trackingExtInfo = "";
    private final Map<String, String> trackingParams = new HashMap<>();
    private String price = "";
    /**
     * Stays at Long.MAX_VALUE until parseOrder passes the URL check, so an order without a URL
     * never reports itself expired.
     */
    private long validUntil = Long.MAX_VALUE;
    private int miniDramaType = 0;
    private int flingType = 0;
    private JSONObject appInfo;
    private JSONObject uiConfig;
    private Map<String, String> thirdPartyHeaders;

    /**
     * Only stores the slot data and reads the slot type. Media, click and tracking fields keep
     * their defaults until parseOrder runs.
     */
    AdOrder(int adSlotId, @NonNull AdRuleChecker adSlot, boolean valid, int[] trackingTimeouts) {
        this.adSlotId = adSlotId;
        this.mAdSlot = adSlot;
        this.valid = valid;
        this.trackingTimeouts = trackingTimeouts;
        AdConfig config = adSlot.getAdConfig();
        if (config != null) mAdType = config.getAdSlotType();
    }

    @NonNull
    public String getAdExtras() {
        return adExtras;
    }

    public String getAdm() {
        // Item type 7 takes the markup from the slot's ad config under adnTokenKey and returns ""
        // when there is no config; every other type returns the parsed "adm" string.
        if (mOrderItemType == 7) {
            AdConfig adConfig = getAdConfig();
            return adConfig != null ? adConfig.getTokenValue(adnTokenKey) : "";
        }

        return adm;
    }

    // -------------------------------------- PUBLIC METHODS ------------------------------------//

    public synchronized boolean markTracked(TrackingEvent2 event) {
        // Returns true only for the call that first sets the flag; the method is synchronized, so
        // two threads cannot both get true. Example: with trackedBits 0 and flag 4, the first call
        // returns true and leaves 4, and a second call returns false.
        boolean changed = (trackedBits & event.getFlag()) == 0;
        trackedBits |= event.getFlag();
        return changed;
    }

    /**
     * Reads the same mask that markTracked writes, so it turns true after the first successful
     * markTracked for an impression.
     */
    public synchronized boolean isImpressionTracked() {
        return (trackedBits & TrackingEvent2.TRACKING_IMPRESSION.getFlag()) != 0;
    }

    public int nextSequence() {
        // Pre-increment, so the first call returns 1. From then on getImpressionTime uses the cp
        // billing time instead of the ap billing time.
        return ++viewCount;
    }

    public List<String> getTrackingUrls(String key, TrackingEvent2 event) {
        // Null when no source is registered under the key, for example "adxTracking" when the
        // order had no such tracking block.
        TrackingSource trackingSource = trackers.get(key);
        return trackingSource != null ? trackingSource.getTrackingUrls(event, this) : null;
    }

    /**
     * Marks a status event as tracked.
     *
     * @param event Status event.
     * @return {@code true} if the status event was not tracked before, {@code false} otherwise.
     */
    public synchronized boolean markEventTracked(StatEventType event) {
        // Example: bit 3 gives mask 8; the first call returns true and sets it, and later calls
        // return false until resetEventBits.
        boolean isNewEvent = (eventBits & (1L << event.bit)) == 0;
        eventBits |= 1L << event.bit;
        return isNewEvent;
    }

    @NonNull
    public String getCacheKey() {
        StringBuilder cacheKeyBuilder = new StringBuilder();
        // Key parts are joined with "||". Example: slot "s1", dsp 12, item "o9", creative "c3" and
        // template "roll" give "s1||12||o9||c3||roll".
        String orderInfo = mAdSlot.getSlotKey() + "||" + dspId + "||" + orderItemId + "||" + creativeId + "||";
        // The template type wins when it is non-empty; otherwise the creative type ends the key.
        String templateInfo = !ApkFileUtils.isEmpty(templateType) ? templateType : creativeType;
        return cacheKeyBuilder.append(orderInfo).append(templateInfo).toString();
    }

    @Nullable
    public AdConfig getAdConfig() {
        // Reads the slot's field directly and returns null when there is no slot.
        return mAdSlot != null ? mAdSlot.adConfig : null;
    }

    public AdRuleChecker getAdSlot() {
        return mAdSlot;
    }

    public AdType getClickType() {
        return clickType;
    }

    public int getCreativeOrientation() {
        return creativeOrientation;
    }

    @Nullable
    public ClickArea getClickArea() {
        Object value = extras.get(ExtraKey.KEY_CLICK_AREA);
        if (value == null) {
            return null;
        }

        // A value of any other type under the click-area key yields null rather than a
        // ClassCastException.
        return value instanceof ClickArea ? (ClickArea) value : null;
    }

    public String getClickThroughUrl() {
        return clickThroughUrl;
    }

    public String getAutoOpenUrl() {
        return autoOpenUrl;
    }

    public int getBillingClickTimes() {
        return billingClickTimes;
    }

    @NonNull
    public String getButtonTitle() {
        String buttonTitle = null;
        // Without a creative object the title stays null and falls through to the default below.
        if (creativeObject != null) {
            buttonTitle = creativeObject.optString("buttonTitle");
            // 优先级：自定义文案（dlButtonTitle）>APP名称>buttonTitle
            if (AdType.DEEPLINK.equals(clickType) && ApkFileUtils.isAppInstalled(creativeObject.optString("apkName"))) {
                String dlButtonTitle = creativeObject.optString("dlButtonTitle");
                if (TextUtils.isEmpty(dlButtonTitle)) {
                    dlButtonTitle = !TextUtils.isEmpty(appName) ? "去" + appName : buttonTitle;
                }
                buttonTitle = dlButtonTitle;
            }
        }
        // Empty or missing titles fall back by click type: the download label for direct
        // downloads, the details label otherwise.
        if (ApkFileUtils.isEmpty(buttonTitle)) {
            buttonTitle = AdType.DIRECT_DOWNLOAD.equals(clickType) ? "立即下载" : "了解详情";
        }

        return buttonTitle;
    }

    public Long getDspId() {
        // Autoboxes the parsed long, so the result is never null.
        return dspId;
    }

    public String getAdnCodeId() {
        return adnCodeId;
    }

    public List<AdOrder> getSiblingOrders() {
        // Returns the slot's own list, not a copy, so changes affect every order of that slot.
        return mAdSlot.siblingOrders;
    }

    public String getAlbumId() {
        return albumId;
    }

    @NonNull
    public String getAppIcon() {
        return appIcon;
    }

    @Nullable
    public JSONObject getAppInfo() {
        return appInfo;
    }

    @NonNull
    public String getAppName() {
        return appName;
    }

    public AdSlotType getAdType() {
        return mAdType;
    }

    @NonNull
    public String getCountDownTitle() {
        return countDownTitle;
    }

    @NonNull
    public JSONObject getCreativeObject() {
        // When the creative is missing, each call returns a new empty object, so writes to it are
        // not kept.
        return creativeObject == null ? new JSONObject() : creativeObject;
    }

    public String getCreativeId() {
        return creativeId;
    }

    public DeliverType getDeliverType() {
        return deliverType;
    }

    public String getTemplateType() {
        return templateType;
    }

    public int getDuration() {
        return mDuration;
    }

    public int getTotalDuration() {
        // Example: a skippable pre-roll with a 15000 ms duration and a 3000 ms guide gives 18000;
        // every other delivery type returns 15000.
        if (deliverType == DeliverType.DELIVER_SKIPPABLE_PRE_ROLL) {
            return mDuration + guideShowDuration;
        } else {
            return mDuration;
        }
    }

    @NonNull
    public String getExitDialogTitle() {
        return exitDialogTitle;
    }

    public int getDownloadType() {
        // First download type 6 is used only when the package is installed. Otherwise tool types
        // up to 1 shift up by one (0 to 1, 1 to 2) and higher values pass unchanged.
        if (firstDownloadType == 6 && ApkFileUtils.isAppInstalled(downloadPackageName)) {
            return firstDownloadType;
        }
        return downloadToolType <= 1 ? downloadToolType + 1 : downloadToolType;
    }

    public Map<String, String> getTrackingParams() {
        return trackingParams;
    }

    public int getGuideShowDuration() {
        return guideShowDuration;
    }

    public int getPlayStyle() {
        return playStyle;
    }

    public String getImpressionId() {
        return impressionId;
    }

    public int getRandomAmount() {
        // The display key's hash seeds each Random, so all three random methods return the same
        // values for the same app name or creative id. Example: a seed of 120010 gives 1200 times
        // a factor from 5 to 18.
        int randomScore = getRandomSeed();
        return (randomScore / 100) * (new Random(getDisplayKey().hashCode()).nextInt(14) + 5);
    }

    public int getRandomSeed() {
        // nextInt(999) yields 0..998, so the result lies between 10 and 9980010 and always ends in
        // 10.
        return new Random(getDisplayKey().hashCode()).nextInt(999) * 10000 + 10;
    }

    public float getRandomScore() {
        // nextInt(5) gives 0..4, so the score is one of 4.5, 4.6, 4.7, 4.8 or 4.9.
        return new Random(getDisplayKey().hashCode()).nextInt(5) / 10f + 4.5f;
    }

    public int getDownloadToolType() {
        return downloadToolType;
    }

    public int getFeInrc() {
        return feInrc;
    }

    public int getImpressionTime() {
        // Roll slots return the parsed value even when it is -1. Other slots use it only when
        // parsing set a non-negative value, for example 7000 from "7".
        if (AdSlotType.ROLL.equals(mAdType) || impressionTime >= 0) {
            return impressionTime;
        }

        // No configured impression time: fall back to the billing points.
        return viewCount > 0 ? cpBillingTime : apBillingTime;
    }

    @NonNull
    public String getLpSdkUrl() {
        return lpSdkUrl;
    }

    public int getLastClickPoint() {
        return lastClickPoint;
    }

    public int getOrder() {
        return mOrder;
    }

    public String getOrderItemId() {
        return orderItemId;
    }

    public int getOrderItemType() {
        return mOrderItemType;
    }

    public int getPlayDuration() {
        return playDuration.get();
    }

    @NonNull
    public String getPlayUrl() {
        return playUrl;
    }

    @NonNull
    public String getPlayableUrl() {
        // The H.265 stream from the roll template wins; otherwise the regular play URL is
        // returned, "" when none was parsed.
        if (!TextUtils.isEmpty(h265Url)) {
            return h265Url;
        }
        return playUrl;
    }

    @NonNull
    public String getCoverUrl() {
        // playable is only set inside branches where the creative exists, so the "background"
        // lookup cannot hit a null creative.
        if (playable) {
            return creativeObject.optString("background");
        }
        return playUrl;
    }

    public String getPlayerLink() {
        return playerLink;
    }

    public int getRewardAmount() {
        return rewardAmount;
    }

    public String getRewardedCountDownTitle() {
        return rewardedCountDownTitle;
    }

    public int getRewardLoadTimes() {
        return rewardLoadTimes;
    }

    public int getRewardPopStyle() {
        return rewardPopStyle;
    }

    public int getRewardTiming() {
        return rewardTiming;
    }

    public int getRewardTimes() {
        return rewardTimes;
    }

    public int getRewardPlayingStyle() {
        return 0;
    }

    public int getSkipTime() {
        return skipTime;
    }

    public String getTimePosition() {
        return timePosition;
    }

    public String getDspName() {
        return dspName;
    }

    @NonNull
    public String getNoUrlReason() {
        return noUrlReason;
    }

    @NonNull
    public String getExtra(ExtraKey key) {
        // Absent keys give ""; present values are turned to text with String.valueOf.
        Object value = extras.get(key);
        return value != null ? String.valueOf(value) : "";
    }

    public Map<ExtraKey, Object> getExtras() {
        // Returns the live concurrent map, so callers' changes are seen by getExtra and
        // getClickArea.
        return extras;
    }

    /**
     * 业务定义返回给 ssp 服务端的透传信息
     *
     * @return -
     */
    public String getSspInfo() {
        // Example: zone "Z1" with slot type code "5" and custom info "x:1;" gives
        // "sspazId:Z1;sspadt:5;x:1;".
        return "sspazId:" + mAdSlot.getAdZoneId() + ";sspadt:" + mAdType.getCode() + ";" + adPbCustomInfo;
    }

    public int getSlotId() {
        return adSlotId;
    }

    public synchronized long getStartTime() {
        return startTime;
    }

    private String getDisplayKey() {
        // 优先返回 appName
        return !TextUtils.isEmpty(appName) ? appName : creativeId;
    }

    @NonNull
    public String getStatusExtra(StatEventType type) {
        // Example: a click with area code 2 in debug mode gives "cla:2;devm:1;"; other event types
        // only get the debug part.
        StringBuilder events = new StringBuilder();
        if (StatEventType.ST_CLICK.equals(type)) {
            ClickArea clickArea = getClickArea();
            if (clickArea != null) {
                events.append("cla:").append(clickArea.getCode()).append(";");
            }
        } else if (StatEventType.ST_VIDEO_PLAY_DURATION.equals(type)) {
            events.append("pg:").append(playDuration).append(";");
        }
        if (SdkContext.getInstance().isDebugMode()) {
            events.append("devm:1;");
        }

        return events.toString();
    }

    // In format "s1:s2:s3" for easy lookup of ads.
    @NonNull
    public String getTimePositionKey() {
        // timePosition is set by parseOrder or parseCupidTracking and must be non-null here.
        // Example: slot "k", own position "1,5" and slot positions "0", "1,5", "30" give
        // "k:15:0|15|30".
        String key = mAdSlot.getSlotKey() + ":" + timePosition.replaceAll(",", "") + ":";

        List<String> orders = new ArrayList<>();
        List<AdOrder> adSlotOrders = mAdSlot.positionOrders;
        // A slot without position orders gives a key ending in ":" with nothing after it.
        if (adSlotOrders != null && !adSlotOrders.isEmpty()) {
            for (AdOrder order : adSlotOrders) {
                orders.add(order.timePosition.replaceAll(",", ""));
            }
        }

        return key + DataUtils.join(orders, "|");
    }

    public Object getTransparentEvent(TrackingEvent2 parameter) {
        // Null when no transparent URLs were parsed or the event has no entry.
        return transparentEventUrls != null ? transparentEventUrls.get(parameter.getEventName()) : null;
    }

    public int getViewCount() {
        return viewCount;
    }

    public String getRenderType() {
        // Reads from getCreativeObject, so a missing creative or key yields "" and no branch of
        // parseOrder matches it.
        return getCreativeObject().optString("renderType");
    }

    public Map<String, String> getThirdPartyHeaders() {
        return thirdPartyHeaders;
    }

    String getTrackingExtInfo() {
        return trackingExtInfo;
    }

    public int[] getTrackingTimeouts() {
        return trackingTimeouts;
    }

    public String getTvId() {
        return tvId;
    }

    @Nullable
    public JSONObject getUiConfig() {
        return uiConfig;
    }

    public int getVerifyAdvanceTime() {
        return verifyAdvanceTime;
    }

    public int getVerifyByServer() {
        return verifyByServer;
    }

    public int[] getVideoPlayerTimeouts() {
        return videoPlayerTimeouts;
    }

    public int getWebViewDownloadInterceptor() {
        return webViewDownloadInterceptor;
    }

    public boolean hasAppInfo() {
        // parseOrder sets an empty appInfo object to null, so needShowAppInfo 1 with "{}" still
        // returns false.
        return needShowAppInfo == 1 && appInfo != null;
    }

    public boolean hasVideoUrl() {
        // Requires a video branch to have set playable as well as a non-empty URL; image orders
        // with a URL return false.
        return playable && !TextUtils.isEmpty(playUrl);
    }

    public boolean isDefaultClickIndustry() {
        return AdType.DEFAULT.equals(clickType) && priIndustryId == 3014;
    }

    public boolean isDownloadAd() {
        // These item types may also parse fully without a media URL (see the early return in
        // parseOrder).
        return mOrderItemType == 4 || mOrderItemType == 8 || mOrderItemType == 7 || mOrderItemType == 5;
    }

    public boolean shouldShowDownloadDialog() {
        return downloadShowDialog == 1;
    }

    public boolean isFlingEnabled() {
        return flingType == 1;
    }

    public boolean isMiniDramaAd() {
        // Types 1 and 2 both count; getAdTunnelData uses the type to choose album id or tv id.
        return miniDramaType == 1 || miniDramaType == 2;
    }

    public boolean isNotExpired() {
        // validUntil is fixed at parse time, for example now + 600000 ms with the default
        // validTime of 600 seconds.
        return validUntil >= System.currentTimeMillis();
    }

    public boolean isPreRollAd() {
        // Either the "roll" template or skippable pre-roll delivery is enough.
        return "roll".equals(templateType) || DeliverType.DELIVER_SKIPPABLE_PRE_ROLL.equals(deliverType);
    }

    public boolean isSdkEnabled() {
        return sdkEnabled;
    }

    // --------------------------------------- EVENT BITS ---------------------------------------//

    public synchronized void resetEventBits() {
        // Clears only the status-event mask; trackedBits keep their flags.
        eventBits = 0;
    }

    public void setDefaultDuration(int defaultDuration) {
        // Only fills in a duration when parsing left it at zero or below, so a parsed duration is
        // never overwritten.
        if (mDuration <= 0) {
            mDuration = defaultDuration;
        }
    }

    public void setExtra(ExtraKey key, Object value) {
        if (value == null) {
            extras.remove(key);
        } else {
            extras.put(key, value);
        }
    }

    public void setExtras(@NonNull Map<ExtraKey, Object> extras) {
        // Merges into the existing map: keys not in the argument stay, null values remove their
        // key, and null keys are skipped.
        for (Map.Entry<ExtraKey, Object> item : extras.entrySet()) {
            ExtraKey key = item.getKey();
            Object value = item.getValue();
            if (key == null) {
                continue;
            }

            if (value != null) {
                this.extras.put(key, value);
            } else {
                this.extras.remove(key);
            }
        }
    }

    public void setFeInrc(int feInrc) {
        this.feInrc = feInrc;
    }

    public void setPlayDuration(int playDuration) {
        this.playDuration.set(playDuration);
    }

    public void setSdkEnabled(boolean sdkEnabled) {
        this.sdkEnabled = sdkEnabled;
    }

    public synchronized void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setViewStyle(int viewStyle) {
        this.viewStyle = viewStyle;
    }

    // ---------------------------------------- PARSER ------------------------------------------//

    void parseOrder(@NonNull JSONObject orderObject) {
        // Fields read before the URL check are set for every order; everything after the early
        // return keeps its default when that return is taken.
        mOrder = orderObject.optInt("order");
        timePosition = orderObject.optString("timePosition");
        mOrderItemType = orderObject.optInt("orderItemType");
        // Only codes 2 and 6 map to a delivery type; any other code, or a missing one, becomes
        // DELIVER_UNSUPPORTED.
        int type = orderObject.optInt("deliverType", 0);
        switch (type) {
            case 2:
                deliverType = DeliverType.DELIVER_TRUEVIEW;
                break;
            case 6:
                deliverType = DeliverType.DELIVER_SKIPPABLE_PRE_ROLL;
                break;
            default:
                deliverType = DeliverType.DELIVER_UNSUPPORTED;
                break;
        }
        creativeId = orderObject.optString("creativeId", "");
        templateType = orderObject.optString("templateType");
        creativeType = orderObject.optString("creativeType");
        orderItemId = orderObject.optString("orderItemId", "");
        creativeObject = orderObject.optJSONObject("creativeObject");
        // Seconds to milliseconds, for example 3 gives 3000.
        guideShowDuration = orderObject.optInt("guideShowDuration", 0) * 1000;
        creativeOrientation = orderObject.optInt("creativeOrientation", 1);

        adnTokenKey = orderObject.optString("adnTokenKey");

        price = orderObject.optString("price", "");

        // Set only when the chosen branch yields a non-empty URL; it decides the early return
        // below.
        boolean hasUrl = false;
        if (creativeObject != null) {
            // A "videoSource" of 1 is passed to DataUtils.resolveUrl for video URLs; image URLs
            // are used as given.
            boolean platformApiAccess = creativeObject.optInt("videoSource") == 1;
            String url;

            // Slots other than roll and reward choose by splash render type or by template. Roll
            // and reward slots accept only the "roll" template.
            if (!AdSlotType.ROLL.equals(mAdType) && !AdSlotType.REWARD.equals(mAdType)) {
                if (AdSlotType.SPLASH.equals(mAdType)) {
                    // Splash video sets playable with style 3, splash image sets style 2, and any
                    // other render type gives no URL.
                    if (TextUtils.equals("video", getRenderType())) {
                        url = DataUtils.resolveUrl(creativeObject.optString("dynamicUrl"), platformApiAccess);
                        playable = true;
                        playStyle = 3;
                    } else if (TextUtils.equals("image", getRenderType())) {
                        url = creativeObject.optString("portraitUrl");
                        playStyle = 2;
                    } else {
                        url = "";
                    }
                } else if ("mobile_flow_new".equals(templateType)) {
                    url = creativeObject.optString("url");
                    // Orientation 2 gives style 2, anything else style 0.
                    playStyle = creativeOrientation == 2 ? 2 : 0;
                } else if ("roll".equals(templateType)) {
                    url = DataUtils.resolveUrl(creativeObject.optString("m400Url"), platformApiAccess);
                    h265Url = DataUtils.resolveUrl(creativeObject.optString("gH265"), platformApiAccess);
                    playable = true;
                    // Orientation 2 gives style 3, anything else 1; both playable and the H.265
                    // URL are set here.
                    playStyle = creativeOrientation == 2 ? 3 : 1;
                } else if ("common_pause".equals(templateType)) {
                    // Pause templates choose by render type: images and videos get styles by
                    // orientation, html keeps the URL without a style, and only video sets
                    // playable.
                    if (TextUtils.equals("image", getRenderType())) {
                        url = creativeObject.optString("url");
                        playStyle = creativeOrientation == 2 ? 2 : 0;
                    } else if (TextUtils.equals("video", getRenderType())) {
                        url = DataUtils.resolveUrl(creativeObject.optString("url"), platformApiAccess);
                        playable = true;
                        playStyle = creativeOrientation == 2 ? 3 : 1;
                    } else if (TextUtils.equals("html", getRenderType())) {
                        url = creativeObject.optString("url");
                    } else {
                        url = "";
                    }
                } else if ("banner_pic".equals(templateType)) {
                    url = creativeObject.optString("url");
                    playStyle = 5;
                } else if ("mobile_focus".equals(templateType)) {
                    url = creativeObject.optString("gPhoneUrl");
                } else {
                    url = "";
                }
            } else if ("roll".equals(templateType)) {
                url = DataUtils.resolveUrl(creativeObject.optString("m400Url"), platformApiAccess);
                h265Url = DataUtils.resolveUrl(creativeObject.optString("gH265"), platformApiAccess);
                playable = true;
                playStyle = creativeOrientation != 2 ? 1 : 3;
            } else {
                url = "";
            }
            creativeObject.toString();
            // An empty URL leaves playUrl at "" and hasUrl false.
            if (!TextUtils.isEmpty(url)) {
                playUrl = url;
                hasUrl = true;
            }
        }

        // Orders without a URL that are not download types stop here. Click type stays UNKNOWN, no
        // trackers are registered and validUntil stays at its maximum.
        if (!hasUrl && !isDownloadAd()) {
            noUrlReason = "no_url";
            return;
        }

        adPbCustomInfo = orderObject.optString("adPbCustomInfo");
        lpSdkUrl = orderObject.optString("lpSdkUrl", "");
        downloadToolType = orderObject.optInt("downloadToolType", 0);
        firstDownloadType = orderObject.optInt("firstDownloadType", 0);
        downloadPackageName = orderObject.optString("downloadPackageName");
        downloadDeepLink = orderObject.optString("downloadDeepLink");
        billingClickTimes = orderObject.optInt("billingClickTimes");

        autoOpenUrl = orderObject.optString("autoOpenUrl");
        dspName = orderObject.optString("dspName");
        dspId = orderObject.optLong("dspId");

        adm = orderObject.optString("adm");
        adnCodeId = orderObject.optString("adnCodeId");

        orderObject.optInt("actionType");

        miniDramaType = orderObject.optInt("isMiniDrama", 0);
        // Example: "validTime" 600 gives an expiry 600000 ms from now; the default is also 600
        // seconds.
        validUntil = System.currentTimeMillis() + orderObject.optLong("validTime", 600) * 1000;

        transparentEventUrls = DataUtils.toMap(
                orderObject.optJSONObject("transparentEventUrls"));

        uiConfig = orderObject.optJSONObject("uiConfig");
        needShowAppInfo = orderObject.optInt("needShowAppInfo", 0);
        downloadShowDialog = orderObject.optInt("downloadShowDialog", 0);
        // Default timing is 3 for INNERNATIVEREWARD slots and 30 for all others.
        rewardTiming = orderObject.optInt("rewardTiming", mAdType == AdSlotType.INNERNATIVEREWARD ? 3 : 30);
        rewardAmount = orderObject.optInt("rewardAmount", 0);
        // getCreativeObject keeps these lookups safe when the creative is missing; each title then
        // defaults to "".
        exitDialogTitle = getCreativeObject().optString("exitDialogTitle", "");
        countDownTitle = getCreativeObject().optString("countDownTitle", "");
        rewardedCountDownTitle = getCreativeObject().optString("rewardedCountDownTitle", "");
        // -1 when the order gives no last click point.
        lastClickPoint = orderObject.optInt("lastClickPoint", -1);
        priIndustryId = orderObject.optInt("priIndustryId");
        albumId = orderObject.optString("albumId");
        tvId = orderObject.optString("tvId");
        playerLink = orderObject.optString("playerLink");
        videoPlayerTimeouts = DataUtils.toIntArray(orderObject.optJSONArray("videoPlayerTimeOutConfig"));
        trackingTimeouts = DataUtils.toIntArray(orderObject.optJSONArray("trackingTimeouts"));
        webViewDownloadInterceptor = orderObject.optInt("mWebViewDownloadInterceptor", 0);
        impressionId = orderObject.optString("impressionId", "");
        verifyByServer = orderObject.optInt("verifyByServer", 0);
        verifyAdvanceTime = orderObject.optInt("verifyAdvanceTime", 2000);
        orderObject.optInt("rewardPlayingStyle", 0);
        orderObject.optInt("rewardCompleteStyle", 0);
        trackingExtInfo = orderObject.optString("trackingExtInfo", "");
        flingType = orderObject.optInt("fling", 0);
        // A trailing ";" is added so later text appended after it stays separated, for example
        // "a:1" becomes "a:1;".
        if (!TextUtils.isEmpty(trackingExtInfo) && !trackingExtInfo.endsWith(";")) {
            trackingExtInfo += ";";
        }

        orderObject.optJSONObject("adConfigInfo");
        JSONObject thirdHeaderRoot = orderObject.optJSONObject("thirdHeader");

        // A new map is built on each parse; optString turns non-string header values into text and
        // gives "" for null ones.
        HashMap<String, String> thirdHeader = new HashMap<>();
        if (thirdHeaderRoot != null) {
            Iterator<String> keys = thirdHeaderRoot.keys();
            while (keys.hasNext()) {
                String key = String.valueOf(keys.next());
                String value = thirdHeaderRoot.optString(key);
                if (value != null) {
                    thirdHeader.put(key, value);
                }
            }
        }
        thirdPartyHeaders = thirdHeader;

        // appName falls back to the creative's "account", and appIcon to its "portrait", when the
        // first key is empty.
        appName = getCreativeObject().optString("appName");
        appName = ApkFileUtils.isEmpty(appName) ? getCreativeObject().optString("account") : appName;
        appIcon = getCreativeObject().optString("appIcon");
        appIcon = ApkFileUtils.isEmpty(appIcon) ? getCreativeObject().optString("portrait") : appIcon;

        // "adConfigInfo" holds JSON as a string. If it does not parse, reward pop style 0, load
        // times 0 and reward times 1 stay in place.
        String adConfigInfo = orderObject.optString("adConfigInfo", "");
        if (!TextUtils.isEmpty(adConfigInfo)) {
            JSONObject json;
            try {
                json = new JSONObject(adConfigInfo);
                rewardPopStyle = json.optInt("rewardPopStyle", 0);
                rewardLoadTimes = json.optInt("rewardLoadTimes", 0);
                rewardTimes = json.optInt("rewardTimes", 1);
            } catch (JSONException e) {
                e.toString();
            }
        }
        // appInfo becomes null when empty; adExtras keeps the whole object as text, or "" when
        // absent.
        JSONObject adExtrasObj = orderObject.optJSONObject("adExtras");
        if (adExtrasObj != null) {
            appInfo = adExtrasObj.optJSONObject("appInfo");
            if (appInfo != null && appInfo.length() == 0) appInfo = null;
            adExtras = adExtrasObj.toString();
        }

        clickThroughUrl = orderObject.optString("clickThroughUrl");
        // "0" and "1" give DEFAULT, "11" direct download, "14" deeplink, "67" registration;
        // anything else is UNKNOWN.
        String clickThroughType = orderObject.optString("clickThroughType", "0");
        if ("0".equals(clickThroughType) || "1".equals(clickThroughType))
            clickType = AdType.DEFAULT;
        else if ("11".equals(clickThroughType))
            clickType = AdType.DIRECT_DOWNLOAD;
        else if ("14".equals(clickThroughType))
            clickType = AdType.DEEPLINK;
        else if ("67".equals(clickThroughType)) {
            clickType = AdType.REGISTRATION;
        } else {
            clickType = AdType.UNKNOWN;
        }
        // A default click with no landing URL is downgraded to UNKNOWN unless the order is a
        // download type or renders html; clickThroughUrl is "" rather than null here.
        if (AdType.DEFAULT == clickType && !isDownloadAd()
                && clickThroughUrl.isEmpty() && !TextUtils.equals("html", getRenderType())) {
            clickType = AdType.UNKNOWN;
        }

        // Order seconds are converted to milliseconds, then a positive creative duration overrides
        // them. Example: order 15 and creative 10 give 10000.
        mDuration = orderObject.optInt("duration", 0) * 1000;
        if (creativeObject != null) {
            int duration = creativeObject.optInt("duration", -1);
            if (duration > 0) {
                mDuration = duration * 1000;
            }
        }

        int skipSeconds;
        // Reward slots keep the value as given, -1000 ms when missing. Other slots default to 5
        // and replace negatives with 5, for example -3 becomes 5000.
        if (AdSlotType.REWARD.equals(mAdType)) {
            skipSeconds = orderObject.optInt("skipTime", -1);
        } else {
            skipSeconds = orderObject.optInt("skipTime", 5);
            skipSeconds = skipSeconds < 0 ? 5 : skipSeconds;
        }
        skipTime = skipSeconds * 1000;

        // Runs after the duration step so percentages use the final mDuration. Example: "80%" with
        // 15000 ms gives 12000, and negative values keep -1.
        String percent = orderObject.optString("impressionTime");
        if (!ApkFileUtils.isEmpty(percent)) {
            try {
                // Either seconds ("7") or a percentage of the duration ("80%").
                if (percent.contains("%")) {
                    int percentValue = Integer.parseInt(percent.replace("%", ""));
                    if (percentValue >= 0) {
                        impressionTime = (mDuration * percentValue) / 100;
                    }
                } else {
                    int seconds = Integer.parseInt(percent);
                    if (seconds >= 0) {
                        impressionTime = seconds * 1000;
                    }
                }
            } catch (Exception e) {
                // Malformed value: keep the default impression time.
            }
        } else {
            // Billing points are read only when there is no impressionTime string, with defaults
            // of 5 s for ap and 0 s for cp.
            JSONObject billingPoint = orderObject.optJSONObject("billingPoint");
            if (billingPoint != null) {
                apBillingTime = billingPoint.optInt("ap", 5) * 1000;
                cpBillingTime = billingPoint.optInt("cp", 0) * 1000;
            }
        }

        // The third-party source is always registered. The other three are added only when their
        // block parses, and a repeated parse replaces earlier entries.
        trackers.put("thirdParty", new ThirdPartyTracking(orderObject));

        JSONObject tracking = orderObject.optJSONObject("iqiyiTracking");
        if (tracking != null) {
            TrackingConfig cupidConfig = TrackingParser.parse("cupidTracking", tracking);
            if (cupidConfig != null) {
                trackers.put("cupidTracking", cupidConfig);
            }

            TrackingConfig adxConfig = TrackingParser.parse("adxTracking", tracking);
            if (adxConfig != null) {
                trackers.put("adxTracking", adxConfig);
            }

            TrackingConfig qilinConfig = TrackingParser.parse("qilinTracking", tracking);
            if (qilinConfig != null) {
                trackers.put("qilinTracking", qilinConfig);
            }
        }

        // Shared parameters for tracking. The cover URL and reward amount are added only when
        // present, and the start URL only when the transparent events hold one.
        trackingParams.put("orderItemType", "" + mOrderItemType);
        trackingParams.put("impressionId", impressionId);

        String coverUrl = getCoverUrl();
        if (!TextUtils.isEmpty(coverUrl)) {
            trackingParams.put("coverUrl", coverUrl);
        }

        TrackingEvent2 startEvent = TrackingEvent2.TRACKING_START;
        Object startUrls = transparentEventUrls != null ? transparentEventUrls.get(startEvent.getEventName()) : null;
        if (startUrls != null) {
            trackingParams.put("startUrl", String.valueOf(startUrls));
        }
        trackingParams.put("price", price);
        if (rewardAmount > 0) {
            trackingParams.put("rewardAmount", "" + rewardAmount);
        }

        // Reward slots log their verify setting, reward count, ssp info, transparent URLs and play
        // URL to the feedback reporter.
        if (mAdType == AdSlotType.REWARD) {
            FeedbackReporter.getInstance().log(adSlotId, "verify:", verifyByServer, "count:", rewardTimes,
                    getSspInfo(), orderObject.optJSONObject("transparentEventUrls"), playUrl);
        }
    }

    /**
     * Replaces any cupid source with one that tracks only impressions. Its URL map is the JSON as
     * a map plus the transparent URLs, which win on equal keys. It also sets timePosition from
     * "w".
     */
    void parseCupidTracking(@NonNull JSONObject json, Map<String, Object> transparentEventUrls) {
        timePosition = json.optString("w");
        Map<String, TrackingSource> trackers = this.trackers;
        TrackingConfig cupidConfig = new TrackingConfig();
        cupidConfig.events.add(TrackingEvent2.TRACKING_IMPRESSION.getType());
        cupidConfig.urlMap = DataUtils.toMap(json);
        cupidConfig.urlMap.putAll(transparentEventUrls);
        trackers.put("cupidTracking", cupidConfig);
    }

    /**
     * 点击/展示/核验上报的 adTunnelData 字段
     *
     * @return the tunnel data json, or an empty string on failure
     */
    @NonNull
    public String getAdTunnelData() {
        // The result is cached after the first successful build, so later changes to feInrc or the
        // trackers do not show up. After a failure the field stays empty and the next call tries
        // again.
        if (!ApkFileUtils.isEmpty(adTunnelData)) {
            return adTunnelData;
        }
        JSONStringer jsonObject = new JSONStringer();
        try {
            jsonObject.object();
            if (!TextUtils.isEmpty(trackingExtInfo)) {
                jsonObject.key("trackingExtInfo").value(trackingExtInfo);
            }

            // 迷你剧追剧场景
            if (isMiniDramaAd()) {
                jsonObject.key("impression_id").value(impressionId);
                jsonObject.key("album_id").value(miniDramaType == 1 ? albumId : tvId);
                jsonObject.key(TrackingEvent2.TRACKING_CONVERSION.getEventName()).value(
                        buildTrackingJson(TrackingEvent2.TRACKING_CONVERSION));
            } else {
                jsonObject.key("downloadToolType").value(downloadToolType);
                jsonObject.key("firstDownloadType").value(firstDownloadType);
                jsonObject.key("downloadPackageName").value(downloadPackageName);
                jsonObject.key("downloadDeepLink").value(downloadDeepLink);
                // The extra object carries fe_inrc as a string; a failure there is logged and the
                // rest of the tunnel data is still written.
                JSONStringer extraJsonKey = jsonObject.key("extraJson");
                JSONObject extraJson = new JSONObject();
                try {
                    extraJson.put("fe_inrc", String.valueOf(feInrc));
                } catch (JSONException e) {
                    Logger2.error("iad_ad", "constructExtraJson(): ", e);
                }
                extraJsonKey.value(extraJson);
                jsonObject.key(TrackingEvent2.TRACKING_DOWNLOAD.getEventName()).value(
                        buildTrackingJson(TrackingEvent2.TRACKING_DOWNLOAD)
                );
                jsonObject.key(TrackingEvent2.TRACKING_DOWNLOADED.getEventName()).value(
                        buildTrackingJson(TrackingEvent2.TRACKING_DOWNLOADED)
                );
                jsonObject.key(TrackingEvent2.TRACKING_INSTALLED.getEventName()).value(
                        buildTrackingJson(TrackingEvent2.TRACKING_INSTALLED)
                );
            }

            jsonObject.endObject();
            return adTunnelData = jsonObject.toString();
        } catch (Exception exception) {
            Logger2.error("iad_ad", "getAdTunnelData(): ", exception);
            return "";
        }
    }

    //******************************** Private ********************************//

    @NonNull
    private JSONObject buildTrackingJson(TrackingEvent2 event) throws Exception {
        // Gathers each registered source's tunnel URLs for one event under its tracker key, for
        // example {"thirdParty":[...],"cupidTracking":[...]}. Null sources and sources with no
        // URLs are left out, so the result may be an empty object.
        JSONObject json = new JSONObject();
        TrackingSource tracker;
        List<String> trackingUrls;
        for (Map.Entry<String, TrackingSource> entry : trackers.entrySet()) {
            tracker = entry.getValue();
            if (tracker == null) {
                continue;
            }

            trackingUrls = tracker.getTunnelUrls(event, this);
            if (trackingUrls != null && !trackingUrls.isEmpty()) {
                json.putOpt(entry.getKey(), DataUtils.toJsonArray(trackingUrls));
            }
        }

        return json;
    }
}
