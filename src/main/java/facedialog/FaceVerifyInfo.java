/*
 * Holds everything the status dialog displays. The two-argument constructor fills defaults from a
 * status code: the title is the status message, and for maintain the first button is a quit-game
 * exit_game button, while every other status gets the success-action label with fv_exit_popup.
 * parse then overwrites fields from the server JSON. It changes status only when the icon value is
 * one of four known names.
 */
package facedialog;

import android.text.TextUtils;

import cn.m4399.operate.ResUtils2;

import org.json.JSONArray;
import org.json.JSONObject;

/** 人脸认证信息描述类 */
public class FaceVerifyInfo {
    /**
     * 4 matches no FaceStatus code, so a dialog built without a status shows no status-specific
     * icon.
     */
    public int status = 4;
    public boolean onlyFirst;
    public String title;
    public String content;
    public LinkInfo link = new LinkInfo();
    public ButtonInfo closeButton = new ButtonInfo();
    public ButtonInfo accountButton = new ButtonInfo();
    public ButtonInfo firstButton = new ButtonInfo();
    public ButtonInfo secondButton = new ButtonInfo();

    public FaceVerifyInfo() {}

    public FaceVerifyInfo(int status, String message) {
        this.status = status;
        this.title = message;
        firstButton.name =
                ResUtils2.getString(
                        status == FaceVerifyHelper.FaceStatus.maintain.getCode()
                                ? ResUtils2.getStringId("m4399_ope_quit_game")
                                : ResUtils2.getStringId("m4399_ope_fv_status_success_action"));
        firstButton.func =
                status == FaceVerifyHelper.FaceStatus.maintain.getCode()
                        ? "exit_game"
                        : "fv_exit_popup";
    }

    public void parse(JSONObject faceVerify) {

        if (faceVerify == null) {
            return;
        }

        // 提示框弹窗只提示一次
        onlyFirst = faceVerify.optInt("only_first") == 1;

        // optString returns an empty string when the key is missing, so a response without a title
        // replaces the constructor's message with empty text.
        title = faceVerify.optString("title");
        content = faceVerify.optString("content");

        JSONObject cA = faceVerify.optJSONObject("btn_change_account");
        accountButton.parse(cA);

        JSONObject l = faceVerify.optJSONObject("link");
        link.parse(l);

        JSONObject cB = faceVerify.optJSONObject("close_button");
        closeButton.parse(cB);

        // When this array exists, its first entry replaces the default first button's name and
        // func, read through optString. Entries after the second are ignored.
        JSONArray buttons = faceVerify.optJSONArray("buttons");
        if (buttons != null) {
            if (buttons.length() > 0) {
                JSONObject b = buttons.optJSONObject(0);
                firstButton.parse(b);
            }
            if (buttons.length() > 1) {
                JSONObject b = buttons.optJSONObject(1);
                secondButton.parse(b);
            }
        }

        String icon = faceVerify.optString("icon");
        if (!TextUtils.isEmpty(icon)) {
            FaceVerifyHelper.FaceStatus fs = null;
            // face_detect maps to limit (3), and the other three values map to the status their
            // suffix names. An unknown icon leaves status unchanged.
            switch (icon) {
                case "face_detect":
                    fs = FaceVerifyHelper.FaceStatus.limit;
                    break;
                case "face_detect_fail":
                    fs = FaceVerifyHelper.FaceStatus.fail;
                    break;
                case "face_detect_success":
                    fs = FaceVerifyHelper.FaceStatus.success;
                    break;
                case "face_detect_maintain":
                    fs = FaceVerifyHelper.FaceStatus.maintain;
                    break;
                default:
            }
            if (fs != null) {
                status = fs.getCode();
            }
        }
    }

    public static class LinkInfo {
        public String url;
        public String name;
        public int forumsId;
        public int tid;

        /**
         * Private, but the enclosing class can still call it. A null object leaves every field
         * unchanged.
         */
        private void parse(JSONObject link) {

            if (link == null) {
                return;
            }

            this.url = link.optString("url");
            this.name = link.optString("name");
            this.forumsId = link.optInt("forums_id");
            this.tid = link.optInt("tid", 0);
        }
    }
}
