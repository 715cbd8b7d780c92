package com.norvabex.sspsdk.core.adn;

import android.util.Pair;

import com.norvabex.sspsdk.constant.SlotParam;
import com.norvabex.sspsdk.util.DataUtils;
import com.norvabex.sspsdk.util.Logger2;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bidding tokens of ad networks (ADN). A request that wants one sends the slots it bids for;
 * the response's adnData maps token keys to the winning network's ad markup.
 */
public final class AdnTokenManager {
    /**
     * One shared store; the ConcurrentHashMap lets parseAdnData and getValue be called from
     * different threads.
     */
    private static final AdnTokenManager INSTANCE = new AdnTokenManager();
    private final Map<String, String> values = new ConcurrentHashMap<>();

    private AdnTokenManager() {
    }

    public static AdnTokenManager getInstance() {
        return INSTANCE;
    }

    /** The token's id and its body: the slots with their orientation. */
    public Pair<String, Object> requestToken(List<SlotParam> slots) {
        JSONArray body = new JSONArray();
        // A slot that fails to serialize ends the loop; the slots put before it stay in the body.
        try {
            for (SlotParam slot : slots) {
                body.put(new JSONObject().put("id", slot.id).put("orientation", slot.orientation));
            }
        } catch (Exception e) {
            Logger2.error("ssp_sdk", "adn token", e);
        }
        // The nano time makes the ids differ even when two requests send the same slot list.
        return new Pair<String, Object>(DataUtils.hash(body.toString() + System.nanoTime()), body);
    }

    /** Keeps the key → markup pairs of a response's adnData object. */
    public void parseAdnData(String adnData) {
        try {
            for (Map.Entry<String, Object> e : DataUtils.toMap(new JSONObject(adnData)).entrySet()) {
                // A later response overwrites an earlier key; non-string values are kept as their
                // String.valueOf text.
                values.put(e.getKey(), String.valueOf(e.getValue()));
            }
        } catch (Exception e) {
            Logger2.log("ssp_sdk", "adnData: ", e);
        }
    }

    public String getValue(String key) {
        // A null or unknown key gives "" rather than null.
        String value = key == null ? null : values.get(key);
        return value == null ? "" : value;
    }
}
