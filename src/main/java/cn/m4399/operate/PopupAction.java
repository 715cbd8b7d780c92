/*
 * Copies name, func and popup_id from JSON into public fields. A null object leaves all three
 * untouched.
 */
package cn.m4399.operate;

import org.json.JSONObject;

/**
 * Popup action parsed from JSON.
 */
public class PopupAction {
    public String name;
    public String func;
    public String popupId;

    void parseJson(JSONObject obj) {
        if (null == obj) {
            return;
        }
        name = obj.optString("name");
        func = obj.optString("func");
        popupId = obj.optString("popup_id", "");
    }
}
