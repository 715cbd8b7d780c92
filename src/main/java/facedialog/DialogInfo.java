/*
 * Holds a dialog's only_first flag, title, content and at most two buttons parsed from JSON. A
 * null object leaves every field as it was, and array entries after the second are ignored.
 */
package facedialog;

import org.json.JSONArray;
import org.json.JSONObject;

public class DialogInfo {
    public boolean onlyFirst;
    public String title;
    public String content;
    public ButtonInfo firstButton = new ButtonInfo();
    public ButtonInfo secondButton = new ButtonInfo();

    public void parse(JSONObject dialog) {

        if (dialog == null) {
            return;
        }

        // A missing key reads as 0, so only an explicit 1 sets the flag.
        onlyFirst = dialog.optInt("only_first") == 1;
        title = dialog.optString("title");
        content = dialog.optString("content");

        JSONArray buttons = dialog.optJSONArray("buttons");
        if (buttons != null) {
            if (buttons.length() > 0) {
                JSONObject button = buttons.optJSONObject(0);
                firstButton.parse(button);
            }
            if (buttons.length() > 1) {
                JSONObject button = buttons.optJSONObject(1);
                secondButton.parse(button);
            }
        }
    }
}
