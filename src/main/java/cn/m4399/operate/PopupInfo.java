/*
 * Popup data read from JSON: isSuccess needs code 200 and a non-empty "result", and parse fills
 * the fields.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import org.json.JSONObject;

public class PopupInfo implements JsonParsable
{
    public String content;
    public String popupId;

    public int lastTime;

    /**
     * 透明度, 接口中为字符串格式的浮点, 如 "0.5"
     */
    public float transparency = 0.6f;

    @Override
    public boolean isSuccess(int code, JSONObject json) {
        final String bodyKey = "result";
        return new JsonChecker().expect(200, "code")
                .expectNotEmpty(bodyKey)
                .check(json);
    }

    @Override
    public void parse(JSONObject data) {
        content = data.optString("content");
        popupId = data.optString("popup_id", "");
        // A missing "last" gives 0.
        lastTime = data.optInt("last");

        String transparencyText = data.optString("transparency");
        // Missing or empty text keeps the 0.6 default, while text that is not a number makes
        // parseFloat throw NumberFormatException.
        if (!TextUtils.isEmpty(transparencyText)) {
            transparency = Float.parseFloat(transparencyText);
        }
    }
}
