/*
 * Holds one ad request's identity and what its response reported about it. The three ids given at
 * construction never change. Request id, video event id, slot type, network and error are filled
 * in later through setters, starting as "", UNKNOW or 0. getExtraParams packs the ids into the map
 * sent with each stat of the request.
 */
package com.norvabex.sspsdk.core.ad;

import com.norvabex.sspsdk.app.AppInfo;
import com.norvabex.sspsdk.constant.AdSlotType;
import com.norvabex.sspsdk.core.adn.AdnTokenManager;

import java.util.HashMap;
import java.util.Map;

/** One ad request and what its response said about itself. */
public class AdConfig {
    private final String slotKey;
    private final String reqSlotKey;
    private final String sessionId;
    private boolean reportable;
    private AdSlotType adType = AdSlotType.UNKNOW;
    /**
     * The "" defaults keep getExtraParams from holding null here unless a setter passes null.
     */
    private String requestId = "";
    private String videoEventId = "";
    private int network;
    private String errMsg = "";

    public AdConfig(String slotKey, String reqSlotKey, String sessionId) {
        this.slotKey = slotKey;
        this.reqSlotKey = reqSlotKey;
        this.sessionId = sessionId;
    }

    public String getSlotKey() {
        return slotKey;
    }

    /** A reportable request's response also updates the global request settings. */
    public void setReportable(boolean reportable) {
        this.reportable = reportable;
    }

    public boolean isNeedConfig() {
        return reportable;
    }

    public void setAdType(AdSlotType adType) {
        this.adType = adType;
    }

    public AdSlotType getAdType() {
        return adType;
    }

    /**
     * Same field as getAdType.
     */
    public AdSlotType getAdSlotType() {
        return adType;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    /** The server's id of the request. */
    public String getSlotRequestId() {
        return requestId;
    }

    public void setVideoEventId(String videoEventId) {
        this.videoEventId = videoEventId;
    }

    public void setNetwork(int network) {
        this.network = network;
    }

    public int getNetworkType() {
        return network;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public String getErrMsg() {
        return errMsg;
    }

    /** The feedback log's key of this request: the request id sent. */
    public String getFeedbackId() {
        // Returns reqSlotKey, the same value getExtraParams sends as "rid".
        return reqSlotKey;
    }

    /**
     * Not stored per request; it is read from the shared AppInfo on each call.
     */
    public String getEnvironment() {
        return AppInfo.getInstance().getEnvironment();
    }

    public String getSessionId() {
        return sessionId;
    }

    /** The request's ids, sent with every stat of it. */
    public Map<String, Object> getExtraParams() {
        // A new map on each call, so callers may add to it without touching this object.
        Map<String, Object> map = new HashMap<>();
        map.put("o", slotKey);
        map.put("rid", reqSlotKey);
        map.put("r", requestId);
        map.put("vei", videoEventId);
        map.put("sid", sessionId);
        // The slot type's number, for example REWARD gives 4; if the type was never set, UNKNOW
        // gives 0.
        map.put("y", adType.getSlotType());
        return map;
    }

    public String getTokenValue(String key) {
        // Looked up in the shared token manager on each call; nothing is cached here.
        return AdnTokenManager.getInstance().getValue(key);
    }
}
