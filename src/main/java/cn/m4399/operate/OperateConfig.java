/*
 * Parses one popup configuration JSON object into public fields: flags, texts, form labels and
 * input limits, sort and type numbers, an opacity value, and nested link, button, switch-account
 * and legal-text objects. After parse returns, every nested object field is non-null, whether or
 * not its key was present. isSuccess judges a server response with JsonChecker and ignores its
 * state argument.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class OperateConfig implements JsonParsable {
    public SwitchAccountButton switchAccountButton;
    public SwitchAccountButton paySwitchAccountButton;
    public PopupAction buttons;
    public PopupAction closeButton;
    public ForumThread link;
    public ForumThread autLink;
    public boolean onlyFirst;
    public String id;
    public String title;
    public String funcName;
    public String content;
    public String tips;
    public String inputNamePlaceholder;
    public String inputIdcardPlaceholder;
    public int type;
    public int errTipsIcon;
    public String labelIdcard;
    public String labelName;
    public String nameExample;
    public String idcardExample;
    public int inputNameLimit;
    public int inputIdcardLimit;
    public String errTips;
    public int sort;
    public String childFunc;
    /**
     * Default opacity, kept when "transparency" is missing or empty.
     */
    public float transparency = 0.6F;
    public LawContent lawContent;

    @Override
    public void parse(JSONObject jsonAnn) {
        // True only for the integer 1; a missing key reads as 0, so the flag is false.
        this.onlyFirst = jsonAnn.optInt("only_first") == 1;
        this.id = jsonAnn.optString("id");
        this.childFunc = jsonAnn.optString("child_func");
        this.title = jsonAnn.optString("title");
        this.funcName = jsonAnn.optString("funcname");
        this.content = jsonAnn.optString("content");
        this.tips = jsonAnn.optString("tips", "");

        this.inputIdcardPlaceholder = jsonAnn.optString("input_idcard_placeholder", "");
        this.inputNamePlaceholder = jsonAnn.optString("input_name_placeholder", "");
        this.labelName = jsonAnn.optString("label_name", "");
        this.labelIdcard = jsonAnn.optString("label_idcard", "");
        this.nameExample = jsonAnn.optString("name_example", "");
        this.idcardExample = jsonAnn.optString("idcard_example", "");

        this.sort = jsonAnn.optInt("sort", 0);
        this.type = jsonAnn.optInt("type", 0);

        this.errTipsIcon = jsonAnn.optInt("err_tips_icon", 0);
        this.inputNameLimit = jsonAnn.optInt("input_name_limit", 0);
        this.inputIdcardLimit = jsonAnn.optInt("input_idcard_limit", 0);
        this.errTips = jsonAnn.optString("err_tips", "");

        String transparencyStr = jsonAnn.optString("transparency");
        if (!TextUtils.isEmpty(transparencyStr)) {
            // Parsed from a string, so "0.8" gives 0.8F. A non-numeric value throws
            // NumberFormatException out of parse before the nested objects below are created.
            this.transparency = Float.parseFloat(transparencyStr);
        }

        // Each nested object is built before its key is checked, so a missing key leaves a default
        // instance rather than null.
        link = new ForumThread();
        JSONObject linkObj = jsonAnn.optJSONObject("link");
        if (linkObj != null) {
            link.parseFrom(linkObj);
        }

        autLink = new ForumThread();
        JSONObject autLinkObj = jsonAnn.optJSONObject("aut_link");
        if (autLinkObj != null) {
            autLink.parseFrom(autLinkObj);
        }

        closeButton = new PopupAction();
        JSONObject closeButtonObj = jsonAnn.optJSONObject("close_button");
        if (closeButtonObj != null) {
            closeButton.parseJson(closeButtonObj);
        }

        buttons = new PopupAction();
        JSONArray buttonsArr = jsonAnn.optJSONArray("buttons");
        if (buttonsArr != null) {
            // Only the first element of "buttons" is read; an empty array passes null to
            // parseJson.
            buttons.parseJson(buttonsArr.optJSONObject(0));
        }

        switchAccountButton = new SwitchAccountButton();
        JSONObject switchAccountButtonObj = jsonAnn.optJSONObject("switch_account_button");
        if (switchAccountButtonObj != null) {
            switchAccountButton.parseJson(switchAccountButtonObj);
        }

        paySwitchAccountButton = new SwitchAccountButton();
        JSONObject paySwitchAccountButtonObj = jsonAnn.optJSONObject("pay_switch_account_button");
        if (paySwitchAccountButtonObj != null) {
            paySwitchAccountButton.parseJson(paySwitchAccountButtonObj);
        }

        lawContent = new LawContent();
        JSONObject lawContentObj = jsonAnn.optJSONObject("law_content");
        if (lawContentObj != null) {
            lawContent.parse2(lawContentObj);
        }
    }

    @Override
    public boolean isSuccess(int state, JSONObject json) {
        // The response passes when JsonChecker's expectations hold: "code" equal to 200 and a
        // non-empty "result".
        return new JsonChecker().
                expect(200, "code").
                expectNotEmpty("result").
                check(json);
    }


    /**
     * Adds a "show" flag to PopupAction. A null object returns before the base parse and leaves
     * show false; a missing key also gives false.
     */
    public static class SwitchAccountButton extends PopupAction {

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

    /**
     * parse2 is private, but the outer parse can call it because a nested class shares access with
     * its outer class. Missing keys read as empty strings, while a null object leaves all four
     * fields null.
     */
    public static class LawContent {

        public String content;
        public String title;
        public String url;
        public String linkText;

        private void parse2(JSONObject json) {
            if (json == null) return;
            content = json.optString("content", "");
            title = json.optString("title", "");
            url = json.optString("url", "");
            linkText = json.optString("link_txt", "");
        }
    }
}
