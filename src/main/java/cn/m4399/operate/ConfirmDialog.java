package cn.m4399.operate;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.app.MessageDialog;

/** Asks the player to confirm a download of the game box; its buttons report where it came from. */
public class ConfirmDialog extends MessageDialog {

    public ConfirmDialog(Activity activity, BaseDialog.BaseDialogBuilder builder, String prompt) {
        super(activity, builder, prompt);
    }

    /** Reports the player's answer with the trace of what asked. */
    public static void reportEvent(int id, String trace) {
        try {
            // The trace goes as the JSON text {"intent_external_trace": trace}; a null trace
            // leaves the key out.
            Stats.track(id, new JSONObject().put("intent_external_trace", trace).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
