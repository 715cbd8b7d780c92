package facedialog;

import org.json.JSONObject;

public class ButtonInfo {
    public String name;
    public String func;
    public String orderNo;
    public String popupId;
    /** What the action works on, e.g. the page's callback of a new face detection. */
    public String param;

    /**
     * A null object leaves all fields unset; otherwise name and func default to empty, not null.
     */
    void parse(JSONObject button) {
        if (button == null) {
            return;
        }

        name = button.optString("name");
        func = button.optString("func");
        popupId = button.optString("popup_id", "");
        orderNo = button.optString("order_no", "");
        param = button.optString("param", "");
    }
}
