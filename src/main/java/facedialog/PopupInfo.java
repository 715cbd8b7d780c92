/*
 * Parses a popup object into its flag, texts, the close_btn button and only the first entry of
 * buttons. popup must not be null because its keys are read directly, and both ButtonInfo objects
 * are replaced on every call.
 */
package facedialog;

import org.json.JSONArray;
import org.json.JSONObject;

public class PopupInfo {
    public boolean onlyFirst;
    public String title;
    public String content;
    public ButtonInfo closeButton;
    public ButtonInfo button;

    public void parse(JSONObject popup) {

        // 提示框弹窗只提示一次
        onlyFirst = popup.optInt("only_first") == 1;

        title = popup.optString("title");
        content = popup.optString("content");

        JSONObject buttonJO = popup.optJSONObject("close_btn");
        closeButton = new ButtonInfo();
        if (buttonJO != null) {
            closeButton.parse(buttonJO);
        }

        JSONArray buttons = popup.optJSONArray("buttons");
        button = new ButtonInfo();
        if (buttons != null && buttons.length() > 0) {
            JSONObject b = buttons.optJSONObject(0);
            button.parse(b);
        }
    }
}
