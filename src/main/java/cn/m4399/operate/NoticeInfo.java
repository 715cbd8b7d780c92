/*
 * Holds one notice popup's content and controls, parsed from a JSON object. isSuccess uses
 * JsonChecker to check for code 200 and a non-empty result. parse then fills the scalar fields and
 * builds each nested part: both links, the close button, the first button, the switch-account
 * button and the law text. Each part is always created as a new object and filled only when the
 * matching JSON object is present, so after parse none of these nested fields is null, even when
 * the JSON omits them.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoticeInfo implements JsonParsable {
    public String childFunc;
    public ForumThread link;
    public String tips;
    public int type;
    public String id;
    public String title;
    public String funcName;
    public String content;
    public String errTips;
    /**
     * parse sets this from only_first, and only a value of exactly 1 gives true, so 0, a missing
     * key or any other number gives false.
     */
    public boolean onlyFirst = false;
    public int sort = 0;
    public int errTipsIcon = 0;
    /**
     * Kept when the JSON has no transparency string or an empty one.
     */
    public float transparency = 0.6f;
    public PopupAction closeButton = null;
    public ButtonInfo buttons = null;
    public SwitchAccountButtonInfo switchAccountButton = null;
    public LawInfo lawContent = null;
    public ForumThread autLink = null;

    /**
     * One button's action. parse leaves all fields untouched on null input. popupId and url
     * default to an empty string, while name and func fall back to optString's own default.
     */
    public static class ButtonInfo {
        public String func;
        public String name;
        public String popupId;
        public String url;

        void parse(JSONObject json) {
            if (json == null) {
                return;
            }
            this.name = json.optString("name");
            this.func = json.optString("func");
            this.popupId = json.optString("popup_id", "");
            this.url = json.optString("url", "");
        }
    }

    /**
     * Adds a show flag to PopupAction; on null input neither the parent fields nor show are set,
     * so show stays false.
     */
    public static class SwitchAccountButtonInfo extends PopupAction {
        public boolean show;

        @Override
        public void parseJson(JSONObject json) {
            if (json == null) {
                return;
            }
            super.parseJson(json);
            this.show = json.optBoolean("show");
        }
    }

    public static class LawInfo {
        public String content;
        public String linkTxt;
        public String title;
        public String url;

        private void parse(JSONObject json) {
            if (json == null) {
                return;
            }
            this.content = json.optString("content", "");
            this.title = json.optString("title", "");
            this.url = json.optString("url", "");
            this.linkTxt = json.optString("link_txt", "");
        }
    }

    @Override
    public boolean isSuccess(int code, JSONObject json) {
        JsonChecker checker = new JsonChecker();
        return checker.expect(200, "code").expectNotEmpty("result").check(json);
    }

    @Override
    public void parse(JSONObject json) {
        this.onlyFirst = json.optInt("only_first") == 1;
        this.id = json.optString("id");
        this.childFunc = json.optString("child_func");
        this.title = json.optString("title");
        this.funcName = json.optString("funcname");
        this.content = json.optString("content");
        this.tips = json.optString("tips", "");
        this.sort = json.optInt("sort", 0);
        this.type = json.optInt("type", 0);
        this.errTipsIcon = json.optInt("err_tips_icon", 0);
        this.errTips = json.optString("err_tips", "");
        this.link = new ForumThread();
        JSONObject linkJson = json.optJSONObject("link");
        if (linkJson != null) {
            this.link.parseFrom(linkJson);
        }
        this.autLink = new ForumThread();
        JSONObject autLinkJson = json.optJSONObject("aut_link");
        if (autLinkJson != null) {
            this.autLink.parseFrom(autLinkJson);
        }
        // The value is read as a string and parsed with Float.parseFloat, so "0.8" gives 0.8f. A
        // non-numeric string throws NumberFormatException out of parse.
        String transparency = json.optString("transparency");
        if (!TextUtils.isEmpty(transparency)) {
            this.transparency = Float.parseFloat(transparency);
        }
        this.closeButton = new PopupAction();
        JSONObject closeButton = json.optJSONObject("close_button");
        if (closeButton != null) {
            this.closeButton.parseJson(closeButton);
        }
        this.buttons = new ButtonInfo();
        JSONArray buttons = json.optJSONArray("buttons");
        // Only the first element of buttons is used. An empty array makes optJSONObject(0) return
        // null, which ButtonInfo.parse ignores, leaving an empty button.
        if (buttons != null) {
            this.buttons.parse(buttons.optJSONObject(0));
        }
        this.switchAccountButton = new SwitchAccountButtonInfo();
        JSONObject switchAccountButtonJson = json.optJSONObject("switch_account_button");
        if (switchAccountButtonJson != null) {
            this.switchAccountButton.parseJson(switchAccountButtonJson);
        }
        this.lawContent = new LawInfo();
        JSONObject lawContent = json.optJSONObject("law_content");
        if (lawContent != null) {
            this.lawContent.parse(lawContent);
        }
    }
}
