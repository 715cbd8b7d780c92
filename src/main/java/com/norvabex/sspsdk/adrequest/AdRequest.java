/*
 * Builds and sends one ad request for a slot, then turns the outcome into callbacks, stat events
 * and feedback reports. A Builder collects the slot, ad type, callback and options. send() checks
 * them, builds a query URL from device, app and slot data in buildUrl, and may add a JSON body; a
 * non-empty body makes the request a POST. It then hands the request to HttpManager with this
 * object as the listener. The listener methods requestAd and onHttpError receive the outcome and
 * report it through dispatchResult. Parsing goes through ResponseParser, which can also refresh
 * the shared RequestConfig read by later requests.
 */
package com.norvabex.sspsdk.adrequest;

import static com.norvabex.sspsdk.component.webview.ApkFileUtils.encode;
import static com.norvabex.sspsdk.component.webview.ApkFileUtils.isEmpty;
import static com.norvabex.sspsdk.constant.AdSlotType.BANNER;
import static com.norvabex.sspsdk.constant.AdSlotType.FULL_SCREEN;
import static com.norvabex.sspsdk.constant.AdSlotType.INNERNATIVEREWARD;
import static com.norvabex.sspsdk.constant.AdSlotType.INTERSTITIAL;
import static com.norvabex.sspsdk.constant.AdSlotType.REWARD;
import static com.norvabex.sspsdk.constant.AdSlotType.ROLL;
import static com.norvabex.sspsdk.constant.AdSlotType.SPLASH;

import android.content.Context;
import android.os.BatteryManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.norvabex.sspsdk.QyAdSlot;
import com.norvabex.sspsdk.app.AppInfo;
import com.norvabex.sspsdk.base.SdkContext;
import com.norvabex.sspsdk.component.webview.ApkFileUtils;
import com.norvabex.sspsdk.constant.AdSlotType;
import com.norvabex.sspsdk.constant.SlotParam;
import com.norvabex.sspsdk.ad.DeviceInfo;
import com.norvabex.sspsdk.core.adn.AdnTokenManager;
import com.norvabex.sspsdk.core.ad.AdConfig;
import com.norvabex.sspsdk.core.ad.AdRuleChecker;
import com.norvabex.sspsdk.tracking.StatEventType;
import com.norvabex.sspsdk.tracking.StatManager;
import com.norvabex.sspsdk.tracking.TrackingEvent;
import com.norvabex.sspsdk.tracking.TrackingReporter;
import com.norvabex.sspsdk.feedback.FeedbackReporter;
import com.norvabex.sspsdk.net.AdRequestListener;
import com.norvabex.sspsdk.net.HttpManager;
import com.norvabex.sspsdk.net.HttpRequest;
import com.norvabex.sspsdk.storage.LocalPrefs;
import com.norvabex.sspsdk.util.AppContext;
import com.norvabex.sspsdk.util.DataUtils;
import com.norvabex.sspsdk.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ad request object.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class AdRequest implements AdRequestListener {
    private QyAdSlot slot = null;
    private AdSlotType adType = null;
    /**
     * When true, send() asks AdnTokenManager for a token, puts its second value in the request
     * body and keeps its first value in adnToken.
     */
    private boolean needAdnToken = false;

    /**
     * Combined with the slot type in the ys parameter; for banners, a value of 0 forces lm to 1.
     */
    private int flag = 0;
    /**
     * Null means send() uses RequestConfig's default timeouts, looked up when the request is sent
     * rather than when it is built.
     */
    private int[] timeouts = null;
    /**
     * Derived by the Builder from the slot's key; sent as rid and used as the encryption key for
     * the ee parameter.
     */
    private String slotKey = "";
    private String extraParams = "";
    private AdRequestCallback callback = null;
    /**
     * Set only in send() when a token is requested, and null otherwise; it goes into every
     * TrackingEvent this request builds.
     */
    private String adnToken;

    private AdRequest(final AdRequest.Builder builder) {
        slot = builder.slot;
        callback = builder.callback;
        slotKey = builder.slotKey;
        adType = builder.adType;
        extraParams = builder.extraParams;
        timeouts = builder.timeouts;
        flag = builder.flag;
        needAdnToken = builder.needAdnToken;
    }

    public static AdRequest.Builder newBuilder() {
        return new AdRequest.Builder();
    }

    /**
     * Needs slot, callback and adType. If any is missing it reports error 6, but reportError
     * returns early when the callback is null, so a missing callback means nothing is reported.
     */
    public void send() {
        if (slot == null || callback == null || adType == null) {
            reportError(6, "QyAdSlot or callback is null ");
            return;
        }

        final String adCodeId = slot.getCodeId();
        if (adType.equals(INTERSTITIAL)) {
            slot.resetInterstitial();
            slot.preloadInterstitial();
        }
        // This flag only chooses the encrypted or plain URL form in buildUrl; which parameters are
        // included depends on DeviceInfo.isInternal(), which is read separately inside buildUrl.
        final boolean internal = DeviceInfo.internalMode;

        String urlString = buildUrl(adType, slot, slotKey, extraParams, internal, flag);
        // The default is written back into the field, so a later send on the same object reuses
        // it.
        if (timeouts == null) {
            timeouts = RequestConfig.getDefaultTimeouts();
        }

        // Starts as a GET; the body step below may switch it to POST.
        HttpRequest httpRequest = new HttpRequest.Builder()
                .setMethod("GET")
                .setTimeouts(timeouts)
                .setUrl(urlString)
                .setInternal(internal)
                .setSlotKey(slotKey)
                .setCallback(this)
                .build();

        // A JSONException is only logged, and the request still goes out with whatever was set
        // before the failure.
        try {
            JSONObject reqBody = new JSONObject();
            String ck = RequestConfig.getCk();
            if (!TextUtils.isEmpty(ck)) {
                reqBody.putOpt("ck", ck);
            }

            // Exactly one SlotParam is built. Interstitials are keyed by the type's platform type
            // and other types by the code ID; an orientation of 1 maps to 1 and any other value to
            // 0, so an orientation of 2 gives 0.
            if (needAdnToken) {
                List<SlotParam> slots = new ArrayList<>(1);
                if (AdSlotType.INTERSTITIAL.equals(adType)) {
                    slots.add(new SlotParam(
                            adType.getPlatformType(),
                            slot.getVideoAdOrientation() == 1 ? 1 : 0));
                } else {
                    slots.add(new SlotParam(
                            slot.getCodeId(),
                            slot.getVideoAdOrientation() == 1 ? 1 : 0));
                }

                // The pair's first value is kept for tracking. The second goes into the body only
                // when it is non-null, so a null second value leaves the body without adnToken.
                Pair<String, Object> adnSign = AdnTokenManager.getInstance().requestToken(slots);
                adnToken = adnSign.first;
                if (adnSign.second != null) {
                    reqBody.putOpt("adnToken", adnSign.second);
                }
            }

            // A non-empty body turns the request into a POST
            if (reqBody.length() > 0) {
                byte[] reqBytes = encode(reqBody.toString());
                httpRequest.setBody(reqBytes);
                httpRequest.setContentType("application/json; charset=UTF-8");
                httpRequest.setMethod("POST");
            }
        } catch (JSONException e) {
            Logger.logError("ssp_sdk", "request url.", e);
        }

        // From here the result comes back asynchronously through this object's listener methods.
        HttpManager.getInstance().execute(httpRequest);
    }

    /**
     * Collects every query parameter in one map and returns the mixer URL with a query string. Two
     * flags matter here: internalMode, from DeviceInfo.isInternal(), decides which parameters are
     * added, while the internal argument decides whether they are sent in plain form or packed
     * into one encrypted ee value. extraParams is raw query text appended after an ampersand.
     */
    static String buildUrl(
            AdSlotType adType, @NonNull QyAdSlot slot,
            String slotKey, String extraParams, boolean internal, int flag) {
        final Map<String, Object> map = new HashMap<>(128);
        boolean internalMode = DeviceInfo.isInternal();
        JSONObject mediaExtraNode;
        // An empty or malformed mediaExtra string just leaves mediaExtraNode null, and every later
        // use checks for null.
        if (!isEmpty(slot.getMediaExtra())) {
            try {
                mediaExtraNode = new JSONObject(slot.getMediaExtra());
            } catch (JSONException e) {
                mediaExtraNode = null;
            }
        } else {
            mediaExtraNode = null;
        }
        if (internalMode && mediaExtraNode != null) {
            map.put("iiae", mediaExtraNode.optString("from_impression_id"));
            map.put("vfs", mediaExtraNode.optString("vv_from"));
        }

        map.put("n", AppInfo.getInstance().getNetworkType());
        map.put("e", AppInfo.getInstance().getEnvironment());
        String subType = AppInfo.getInstance().getNetworkSubtype();
        map.put("nw", subType);
        map.put("lag", AppInfo.getInstance().getLanguage());
        map.put("cpu", Build.CPU_ABI);
        map.put("imei", DataUtils.encodeImei(AppInfo.getInstance().getImei()));
        map.put("aid", AppInfo.getInstance().getAndroidId());
        map.put("mac", AppInfo.getInstance().getMacAddress());

        // bl stays -1 when the battery service is unavailable.
        int battery = -1;
        Context context = AppContext.getContext();
        BatteryManager mBatteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        if (mBatteryManager != null) {
            battery = mBatteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        }
        map.put("bl", battery);
        map.put("m", Build.MODEL.toLowerCase());
        map.put("q", AppInfo.getInstance().getQimei());
        map.put("res", AppInfo.getInstance().getResolution());
        map.put("os", Build.VERSION.RELEASE);
        map.put("an", AppContext.getContext().getPackageName());
        map.put("wn", AppInfo.getInstance().getWifiName());
        map.put("cpmf", Build.BRAND.toLowerCase());
        map.put("sua", AppInfo.getInstance().getUserAgent());

        String oaid = DeviceInfo.getOaid();
        map.put("oaid", oaid);
        map.put("ims", RequestConfig.getIms());
        map.put("lgt", DeviceInfo.getLongitude());
        map.put("ltt", DeviceInfo.getLatitude());
        // This default of 0 is overwritten in internal mode by the user-type flag.
        map.put("v", "0");
        // iiq is 1 only when a particular package is installed on the device.
        map.put("iiq", ApkFileUtils.isAppInstalled("com.qiyi.video") ? 1 : 0);

        map.put("r", "1.9.008");
        map.put("i", "gphone");

        // dpi falls back to 0 if reading the display metrics throws.
        int densityDpi = 0;
        try {
            densityDpi = context.getResources().getDisplayMetrics().densityDpi;
        } catch (Exception e) {
            Log.e("ssp_sdk", "getDensityDpi ex:", e);
        }
        map.put("dpi", densityDpi);
        // tt is put as null when disabled, so how it appears depends on how DataUtils.buildQuery
        // treats null values.
        map.put("tt", DeviceInfo.isTtEnabled() ? "1" : null);
        map.put("skt", 1);
        map.put("otp", AppInfo.getInstance().getOtp());
        map.put("hmv", AppInfo.getInstance().getHmv());
        map.put("hmpm", AppInfo.getInstance().getHmpm());
        map.put("nva", 1);
        map.put("tck", 3);
        map.put("sevl", 1);

        // At most one of these branches runs. INNERNATIVEREWARD adds parameters only in internal
        // mode, and any unmatched type adds none here.
        if (SPLASH.equals(adType)) {
            // ipre is 1 when pre-request is supported and an empty string otherwise.
            Object ipre = slot.isSupportPreRequest() ? 1 : "";
            map.put("ipre", ipre);

            LocalPrefs localStore = LocalPrefs.getInstance(AppContext.getContext());
            // oris carries the stored csalio value; sendRequest clears it to an empty string
            // whenever a splash response is processed.
            String oris = localStore.getSpString("csalio");
            map.put("oris", oris);
            if (internalMode) {
                map.put("bfs", (localStore.isFirstColdStart()) ? 1 : 0);
            }
        } else if (ROLL.equals(adType)) {
            map.put("amu", slot.getAdDuration());
            map.put("lm", slot.getAdCount());
            map.put("ps", 0);
            map.put("ap", "cp");
        } else if (BANNER.equals(adType)) {
            // With flag 0 the banner asks for exactly one ad. For example, flag 0 with an ad count
            // of 3 sends lm=1, while any other flag sends 3.
            map.put("lm", 0 == flag ? 1 : slot.getAdCount());
            if (internalMode) {
                map.put("azt", slot.getCodeId());
                if (mediaExtraNode != null) {
                    map.put("bid", mediaExtraNode.optString("ik_bookid"));
                }
            } else {
                long channelId = slot.getChannelId();
                // Long.MIN_VALUE marks a channel ID that is not set, so scid is left out.
                if (channelId != Long.MIN_VALUE) {
                    map.put("scid", channelId);
                }
            }
        } else if (REWARD.equals(adType)) {
            // rm is "0" when reward verification is on and empty otherwise.
            String rm = slot.isRewardVerify() ? "0" : "";
            map.put("rm", rm);
            map.put("lm", 1);
            if (internalMode) {
                map.put("azt", slot.getCodeId());
                map.put("rat", slot.getRewardAmount());
            }
            int plt = (slot.getVideoAdOrientation() == 1) ? 1 : 0;
            map.put("plt", plt);
        } else if (INNERNATIVEREWARD.equals(adType) && internalMode) {
            map.put("lm", slot.getAdCount());
            map.put("azt", slot.getCodeId());
        } else if (FULL_SCREEN.equals(adType)) {
            map.put("lm", 1);
            if (internalMode) {
                map.put("azt", slot.getCodeId());
            }
        } else if (INTERSTITIAL.equals(adType)) {
            int plt = (slot.getVideoAdOrientation() == 1) ? 1 : 0;
            map.put("plt", plt);
            map.put("rix", slot.getRix());
            map.put("pt", slot.getPt());

            map.put("si", slot.getSi());
        }

        // In internal mode y is the platform type, and user fields come from
        // DeviceInfo.customMade, each null when customMade is null. Otherwise y is the slot type
        // and the code ID is sent as azd.
        if (internalMode) {
            map.put("y", adType.getPlatformType());
            map.put("d", DeviceInfo.getApid());

            map.put("iqid", DeviceInfo.customMade != null ? DeviceInfo.customMade.getIqid() : null);
            map.put("dfp", DeviceInfo.customMade != null ? DeviceInfo.customMade.getDeviceFingerprint() : null);

            map.put("l", DeviceInfo.customMade != null ? DeviceInfo.customMade.getChannelId() : null);
            map.put("sei", slot.getSei());

            // v becomes 1 when a non-empty user type exists, replacing the earlier "0".
            int v = TextUtils.isEmpty(DeviceInfo.customMade != null ? DeviceInfo.customMade.getUserType() : null) ? 0 : 1;
            map.put("v", v);
            map.put("pi", DeviceInfo.customMade != null ? DeviceInfo.customMade.getUserId() : null);
            map.put("pc", DeviceInfo.customMade != null ? DeviceInfo.customMade.getUserCookie() : null);
            map.put("b", slot.getVideoId());

            map.put("h", slot.getAlbumId());
            int appMode = (DeviceInfo.customMade != null) ? DeviceInfo.customMade.getAppMode() : 0;
            // pm is sent only for app modes of 1 or more; a missing customMade counts as 0.
            if (appMode >= 1) {
                map.put("pm", appMode);
            }
            long scid = slot.getChannelId();
            if (scid != Long.MIN_VALUE) {
                map.put("k", scid);
            }
            map.put("b", slot.getVideoId());
            if (DeviceInfo.customMade != null) {
                // When customMade returns null, pas defaults to "0" and xas to "1".
                String personalAdSwitch = (DeviceInfo.customMade.getPersonalAdSwitch() != null)
                        ? DeviceInfo.customMade.getPersonalAdSwitch() : "0";
                map.put("pas", personalAdSwitch);
                String xas = (DeviceInfo.customMade.getAdxAdSwitch() != null)
                        ? DeviceInfo.customMade.getAdxAdSwitch() : "1";
                map.put("xas", xas);
            }

            map.put("wxav", DeviceInfo.getAdSwitch("wxav"));
            map.put("wxov", DeviceInfo.getAdSwitch("wxov"));
        } else {
            map.put("y", adType.getSlotType());
            map.put("azd", slot.getCodeId());
            map.put("sdp", slot.isSupportDeepLink() ? 1 : "");
            map.put("apid", DeviceInfo.getApid());
            map.put("svid", slot.getVideoId());
        }

        // Encrypted form: the whole map plus extraParams is serialised, the map is cleared, and
        // only ee and ev remain. ee is that text encrypted with slotKey and the argument 20. The
        // parameters added below are always sent in plain form next to ee.
        if (internal) {
            String content = DataUtils.buildQuery(map, true) + (isEmpty(extraParams) ? "" : "&" + extraParams);

            map.clear();
            String eeString = DataUtils.encrypt(content, slotKey, 20);
            map.put("ee", eeString);
            map.put("ev", 1);
        }

        map.put("ys", flag + adType.getSlotType());
        map.put("enc", 1);
        map.put("assd", "true");
        map.put("a", AppInfo.getInstance().getAppId());
        map.put("ea", 1);
        map.put("o", slot.getSlotKey());
        map.put("rid", slotKey);

        if (SdkContext.getInstance().isDevMode()) {
            map.put("devm", 1);
        }
        // ql is sent only outside internal mode.
        if (!internalMode) {
            map.put("ql", 1);
        }

        // In the encrypted form extraParams is already inside ee, so it is appended only to the
        // plain query.
        String url = String.format("%s?%s",
                internal ? RequestConfig.getMixerUrl() : RequestConfig.getMixerUrl(),
                internal ? DataUtils.buildQuery(map, true)
                        : DataUtils.buildQuery(map, true) + (isEmpty(extraParams) ? "" : "&" + extraParams));

        return url;
    }

    /**
     * Takes the same parsing path as requestAd, but the AdConfig is marked non-reportable and
     * RequestConfig is not reset afterwards.
     */
    void requestPlain(String url, AdRequestListener.Callback callback) {
        sendRequest(url, callback, false);
    }

    /**
     * Code -4 counts as a timeout and any other code as a generic HTTP error. Both report error 1
     * to the request callback and dispatch a stat with no checker, then clear RequestConfig. Uses
     * slot directly, so it relies on send() having passed its checks.
     */
    @Override
    public void onHttpError(int code, AdRequestListener.Callback callback) {
        String resp = null;
        String feedbackId = null;
        AdConfig config = new AdConfig(slot.getSlotKey(), slotKey, DataUtils.getSessionId());

        StatEventType event;
        if (-4 == code) {
            reportError(1, "http time out");
            event = StatEventType.MIXER_TIMEOUT;
            resp = "http_time_out_" + code;
            feedbackId = "http_time_out null";
        } else {
            reportError(1, "http error");
            event = StatEventType.MIXER_HTTP_ERROR;
            resp = "http_error_" + code;
            feedbackId = "http_error null";
        }

        dispatchResult(event, resp, callback, null, config, feedbackId);

        RequestConfig.clear();
    }

    /**
     * Does nothing without a callback; an exception thrown by the caller's onError is logged and
     * swallowed so reporting can continue.
     */
    private void reportError(int errCode, @NonNull String responseMessage) {
        if (callback == null) {
            return;
        }
        try {
            callback.onError(errCode, responseMessage);
        } catch (Exception e) {
            Logger.logError("ssp_AdProvider", "request Error: ", e);
        }
    }

    /**
     * Builds one TrackingEvent from msg, the ad type, code ID, ADN token and, when a checker
     * exists, its response counters and placement. The event goes to StatManager with the listener
     * callback and config, and feedbackId is recorded with FeedbackReporter under the config's
     * feedback id.
     */
    private void dispatchResult(StatEventType eventType, String msg,
                                AdRequestListener.Callback callback, @Nullable AdRuleChecker checker,
                                AdConfig config, String feedbackId) {
        // Report stat
        Map<String, Object> extras = new HashMap<>();
        if (checker != null) {
            extras.put("ems", checker.getEms());
            extras.put("rc", checker.getRc());
        }

        if (checker != null) {
            // Roll ads report detailed request and response figures. rqc falls back to 1 when rpc
            // is 0 or less, so rpc 0 gives rqc 1 and rpc 3 gives rqc 3; rd is divided by 1000.
            if (ROLL.equals(adType)) {
                extras.put("rqc", checker.getRpc() > 0 ? checker.getRpc() : 1);
                extras.put("rpc", checker.getRpc());
                extras.put("rt", checker.getRt());
                extras.put("rpd", checker.getRpd());
                extras.put("rqd", slot.getAdDuration());
                extras.put("rd", checker.getRd() / 1000);
                extras.put("rqt", checker.getRqt());
                extras.put("rpt", checker.getRpt());
            } else {
                extras.put("rqc", 1);
                extras.put("rpc", checker.getRpc());
            }
        }

        TrackingEvent evt = new TrackingEvent.Builder()
                .setAdId(msg)
                .setCategory(adType)
                .setName(slot.getCodeId())
                .setExtras(extras)
                .setToken(adnToken)
                .setPlacement(checker == null ? "" : checker.getPlacement())
                .build();

        StatManager.getInstance().report(eventType, evt, callback, config);
        FeedbackReporter.getInstance().report(config.getFeedbackId(), feedbackId);
    }

    /**
     * Parses with reporting turned on, then resets RequestConfig.
     */
    @Override
    public void requestAd(String url, AdRequestListener.Callback callback) {
        sendRequest(url, callback, true);

        RequestConfig.reset();
    }

    /**
     * The url parameter holds the response text that ResponseParser parses as JSON; the same text
     * is passed to dispatchResult as the feedback id. Every outcome reports to both the request
     * callback and the stat pipeline.
     */
    private void sendRequest(String url, AdRequestListener.Callback callback, boolean report) {
        final AdConfig config = new AdConfig(slot.getSlotKey(), slotKey, DataUtils.getSessionId());
        config.setReportable(report);
        config.setAdType(adType);
        // Splash responses clear the stored csalio value before parsing, so the next splash
        // request sends an empty oris unless something stores a new value.
        if (SPLASH.equals(adType)) {
            LocalPrefs localStore = LocalPrefs.getInstance(AppContext.getContext());
            localStore.putSpString("csalio", "");
        }

        String exMsg = "";
        AdRuleChecker checker = null;
        // Any parse exception leaves checker null, and its message becomes the error text.
        try {
            checker = ResponseParser.parseResponse(url, config);
        } catch (Exception e) {
            Logger.logError("ssp_AdProvider", "onSuccess: ", e);
            exMsg = e.getMessage();
        }

        // Parse response error.
        if (checker == null) {
            reportError(2, exMsg);
            dispatchResult(StatEventType.MIXER_PARSE_ERROR, exMsg, callback, null, config, url);
            return;
        }

        // The parser fills the request id in config; it is copied onto the slot before any
        // callback runs.
        slot.setSlotRequestId(config.getSlotRequestId());

        // A non-zero rc goes to onSuccess with the checker; if onSuccess throws, onError(2) is
        // called instead. This path returns before StatManager.flush.
        if (checker.getRc() != 0) {
            if (this.callback != null) {
                try {
                    this.callback.onSuccess(checker);
                } catch (Exception e) {
                    this.callback.onError(2, e.getMessage());
                    Logger.logError("ssp_AdProvider", "request Error: ", e);
                }
            }

            dispatchResult(StatEventType.MIXER_SUCCESS, "", callback, checker, config, url);
            return;
        }

        String feedbackId;
        String ems = checker.getEms();
        // With rc 0: no ems and no slots reports error 3 with the server errMsg and "no_slot". A
        // non-empty ems reports error 4 as "invalid_ad"; otherwise error 5 is reported as "no_ad".
        // Only the last two pass the checker to TrackingReporter.
        if (TextUtils.isEmpty(ems) && checker.getSlots() == null) {
            feedbackId = config.getErrMsg();
            reportError(3, feedbackId);
            dispatchResult(StatEventType.MIXER_SUCCESS, "no_slot", callback, checker, config, url);
        } else {
            StatEventType stateEventType;
            String resp;
            if (!TextUtils.isEmpty(ems)) {
                feedbackId = ems;
                reportError(4, feedbackId);
                resp = "invalid_ad";
                stateEventType = StatEventType.MIXER_SUCCESS;
            } else {
                feedbackId = ems;
                reportError(5, feedbackId);
                resp = "no_ad";
                stateEventType = StatEventType.MIXER_SUCCESS;
            }
            dispatchResult(stateEventType, resp, callback, checker, config, url);

            TrackingReporter.getInstance().report(checker);
        }

        // Reached only on the rc 0 paths.
        StatManager.getInstance().flush(config);
    }

    /**
     * AdRequest builder.
     */
    public static final class Builder {
        private QyAdSlot slot;
        private AdSlotType adType;
        private AdRequestCallback callback;
        private String slotKey;
        private String extraParams;
        /**
         * The default of 0 makes banner requests ask for one ad.
         */
        private int flag = 0;
        private boolean needAdnToken = false;
        private int[] timeouts;

        private Builder() {
        }

        public Builder setFlag(int value) {
            this.flag = value;
            return this;
        }

        /**
         * Needs a non-null slot because it reads the slot's key at once. slotKey is derived here,
         * so calling setSlot again replaces it.
         */
        public Builder setSlot(QyAdSlot slot) {
            this.slot = slot;
            this.slotKey = DataUtils.toSlotKey(slot.getSlotKey());
            return this;
        }

        public Builder setAdType(AdSlotType adType) {
            this.adType = adType;
            return this;
        }

        public Builder setCallback(AdRequestCallback callback) {
            this.callback = callback;
            return this;
        }

        public Builder setExtraParams(String extraParams) {
            this.extraParams = extraParams;
            return this;
        }

        public Builder setNeedAdnToken(boolean needAdnToken) {
            this.needAdnToken = needAdnToken;
            return this;
        }

        public Builder setTimeouts(int[] timeouts) {
            this.timeouts = timeouts;
            return this;
        }

        /**
         * Does no checking; a missing slot, type or callback shows up only when send() is called.
         */
        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
