/*
 * Parses a mixer JSON response into an AdRuleChecker and copies its top-level fields into the
 * request's AdConfig. When the config asks for it, the same response refreshes process-wide state
 * that later requests read: RequestConfig's ims, ck, timeouts and URLs, three stored global
 * strings, the value passed to DeviceInfo.setQyId, and ADN data. It also holds a static
 * EventReporter that other code can set, read and clear.
 */
package com.norvabex.sspsdk.adrequest;

import static com.norvabex.sspsdk.constant.AdSlotType.INTERSTITIAL;
import static com.norvabex.sspsdk.constant.AdSlotType.REWARD;

import com.norvabex.sspsdk.ad.DeviceInfo;
import com.norvabex.sspsdk.core.adn.AdnTokenManager;
import com.norvabex.sspsdk.core.event.EventReporter;
import com.norvabex.sspsdk.core.ad.AdConfig;
import com.norvabex.sspsdk.core.ad.AdRuleChecker;
import com.norvabex.sspsdk.storage.LocalPrefs;
import com.norvabex.sspsdk.util.AppContext;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResponseParser {
    /**
     * Shared through the static accessors; null until set and again after clearEventReporter.
     */
    private static EventReporter eventReporter;

    /**
     * Throws if the text is not a JSON object. The checker is built before the config fields below
     * are set.
     */
    static AdRuleChecker parseResponse(String response, AdConfig config) throws Exception {
        JSONObject mixerJSONObject = new JSONObject(response);
        AdRuleChecker checker = new AdRuleChecker(config, mixerJSONObject);
        config.setRequestId(mixerJSONObject.optString("requestId"));
        config.setVideoEventId(mixerJSONObject.optString("videoEventId"));
        config.setNetwork(mixerJSONObject.optInt("network", 0));
        config.setErrMsg(mixerJSONObject.optString("errMsg", ""));

        // Only configs flagged by isNeedConfig update shared state; other responses leave
        // RequestConfig and the stored strings as they were.
        if (config.isNeedConfig()) {
            // optString gives an empty string for a missing key, and send() skips an empty ck, so
            // a response without ck stops the body field on the next request.
            RequestConfig.setIms(mixerJSONObject.optString("ims").trim());
            RequestConfig.setCk(mixerJSONObject.optString("ck").trim());

            // 获取下一次请求的超时策略
            JSONArray reqTimeouts = mixerJSONObject.optJSONArray("reqTimeouts");
            RequestConfig.setReqTimeouts(reqTimeouts);

            // 获取全局的 url 配置
            JSONObject urlConfig = mixerJSONObject.optJSONObject("urlConfig");
            if (null != urlConfig) {
                JSONArray mixer = urlConfig.optJSONArray("mixer");
                // Only the first entry of the mixer and pingback arrays is used; a missing or
                // empty array keeps the previous URL.
                if (null != mixer && mixer.length() > 0) {
                    RequestConfig.setMixerUrl(mixer.optString(0));
                }
                JSONArray pingback = urlConfig.optJSONArray("pingback");
                if (null != pingback && pingback.length() > 0) {
                    RequestConfig.setPingbackUrl(pingback.optString(0));
                }
                // Missing tracking keys overwrite the stored values with empty strings.
                RequestConfig.setAdxTracking(urlConfig.optString("adxTracking"));
                RequestConfig.setCupidTracking(urlConfig.optString("cupidTracking"));
                RequestConfig.setQilinTracking(urlConfig.optString("qilinTracking"));
                RequestConfig.setRealtimeMixer(urlConfig.optString("realtimeMixer"));
            }

            // 获取请求的 globalConfig 参数
            JSONObject globalConfig = mixerJSONObject.optJSONObject("globalConfig");
            // An empty globalConfig writes nothing; otherwise all three keys are stored, each
            // empty when absent.
            if (null != globalConfig && globalConfig.length() != 0) {
                Map<String, String> cmd = new HashMap<>(3);
                cmd.put("ccm", globalConfig.optString("ccm"));
                cmd.put("acm", globalConfig.optString("acm"));
                cmd.put("qcm", globalConfig.optString("qcm"));
                LocalPrefs.getInstance(AppContext.getContext()).putAllSpStrings(cmd);
            }
            JSONObject thirdUid = mixerJSONObject.optJSONObject("third_uid");
            if (null != thirdUid) {
                DeviceInfo.setQyId(thirdUid.optString("qyid"));
            }

            // Because && binds tighter than ||, adnData is parsed whenever the response has it,
            // whatever the type, and also when a reward or interstitial response has sbp; in that
            // case a missing adnData arrives as an empty string.
            if ((REWARD.equals(config.getAdType()) || INTERSTITIAL.equals(config.getAdType())) &&
                    mixerJSONObject.has("sbp") || mixerJSONObject.has("adnData")) {
                AdnTokenManager.getInstance().parseAdnData(mixerJSONObject.optString("adnData"));
            }
        }

        return checker;
    }

    public static void clearEventReporter() {
        ResponseParser.eventReporter = null;
    }

    public static void setEventReporter(EventReporter eventReporter) {
        ResponseParser.eventReporter = eventReporter;
    }

    public static EventReporter getEventReporter() {
        return eventReporter;
    }
}
