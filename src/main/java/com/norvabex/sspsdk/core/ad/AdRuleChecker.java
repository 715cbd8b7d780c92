package com.norvabex.sspsdk.core.ad;

import androidx.annotation.NonNull;

import com.norvabex.sspsdk.util.DataUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed mixer response: its slots and their orders. Only orders with something to show
 * (a media URL or a download) and still valid count; rc is their number.
 * <pre>
 * {"ems": "...", "placement": "...", "trackingTimeouts": [ms...], "rpc" "rt" "rpd" "rd" "rqt" "rpt": n,
 *  "slots": [{"slotId": n, "adZoneId": "...", "emptyTracking": [url...], "orders": [order...]}]}
 * </pre>
 */
public class AdRuleChecker {
    final AdConfig adConfig;
    List<AdOrder> siblingOrders = new ArrayList<>();
    /**
     * Starts as the same list object as siblingOrders, so adding to one shows in the other until
     * it is reassigned.
     */
    List<AdOrder> positionOrders = siblingOrders;
    private final JSONObject json;
    private final JSONArray slots;
    private final List<String> emptyTracking = new ArrayList<>();
    private String adZoneId = "";

    public AdRuleChecker(AdConfig config, @NonNull JSONObject json) {
        this.adConfig = config;
        this.json = json;
        // null when absent. The loops then run zero times and rc is 0.
        slots = json.optJSONArray("slots");
        int[] trackingTimeouts = DataUtils.toIntArray(json.optJSONArray("trackingTimeouts"));
        for (int i = 0; slots != null && i < slots.length(); i++) {
            JSONObject slot = slots.optJSONObject(i);
            if (slot == null) {
                continue;
            }
            // The zone id comes from the first slot only. If slot 0 is not an object, adZoneId
            // stays empty.
            if (i == 0) {
                adZoneId = slot.optString("adZoneId");
            }
            JSONArray empty = slot.optJSONArray("emptyTracking");
            for (int j = 0; empty != null && j < empty.length(); j++) {
                // Empty-tracking URLs from every slot go into one list, and duplicates are kept.
                emptyTracking.add(empty.optString(j));
            }
            JSONArray orders = slot.optJSONArray("orders");
            for (int j = 0; orders != null && j < orders.length(); j++) {
                // Every order shares the response-wide tracking timeouts and takes its own slot's
                // id.
                AdOrder order = new AdOrder(slot.optInt("slotId"), this, true, trackingTimeouts);
                order.parseOrder(orders.optJSONObject(j));
                // An order is kept only if it has no reason for a missing URL and has not expired.
                // Dropped orders leave no trace and do not count in rc.
                if (order.getNoUrlReason().isEmpty() && order.isNotExpired()) {
                    siblingOrders.add(order);
                }
            }
        }
    }

    public AdConfig getAdConfig() {
        return adConfig;
    }

    /** The number of orders to show. */
    public int getRc() {
        return siblingOrders.size();
    }

    /** The server's reason for an invalid ad, "" without one. */
    public String getEms() {
        return json.optString("ems");
    }

    /** null when the response named no slot. */
    public JSONArray getSlots() {
        return slots;
    }

    public List<AdOrder> getOrders() {
        return siblingOrders;
    }

    /** The URLs to ping when the slots came back without an ad. */
    public List<String> getEmptyTracking() {
        return emptyTracking;
    }

    public String getPlacement() {
        return json.optString("placement");
    }

    public String getSlotKey() {
        return adConfig.getSlotKey();
    }

    public String getAdZoneId() {
        return adZoneId;
    }

    /** Whether the order is the last of the pod. */
    public boolean matches(int order) {
        // Compared with the last kept order's number, so an order at or past it counts as last.
        // With no orders, none does.
        return !siblingOrders.isEmpty() && order >= siblingOrders.get(siblingOrders.size() - 1).getOrder();
    }

    // a roll pod's figures as the server counted them
    public int getRpc() {
        return json.optInt("rpc");
    }

    public int getRt() {
        return json.optInt("rt");
    }

    public int getRpd() {
        return json.optInt("rpd");
    }

    public int getRd() {
        return json.optInt("rd");
    }

    public int getRqt() {
        return json.optInt("rqt");
    }

    public int getRpt() {
        return json.optInt("rpt");
    }
}
