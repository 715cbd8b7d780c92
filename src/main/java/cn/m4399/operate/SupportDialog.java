/*
 * Builds a confirm dialog that asks the player to get the game box, with a title that falls back
 * to a string resource when the caller's is null or empty. Cancel dismisses, reports one event
 * with the caller's trace and may finish the host activity. Download dismisses, reports another
 * event, then loads the entry config asynchronously and passes its "url" field to a new
 * DownloadHelper.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import org.json.JSONObject;

import cn.m4399.operate.result.ApiResult;
import cn.m4399.operate.support.app.BaseDialog;

/**
 * Tells the player that a feature needs the game box and offers to download it; the box's
 * download address is the "sdk_enter_default" label's.
 */
public class SupportDialog extends ConfirmDialog {

    SupportDialog(final Activity activity, String title, final boolean quit, final String trace) {
        super(activity, new BaseDialog.BaseDialogBuilder()
                .setTitle(TextUtils.isEmpty(title) ? ResUtils2.getString("m4399_ope_game_box_support_title") : title)
                .setNegativeButtonRes(ResUtils2.stringId("m4399_action_cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Reported before finishing so the event goes out even when the activity
                        // is about to close.
                        reportEvent(197, trace);
                        // Only with quit set does declining also end the activity that hosts the
                        // dialog.
                        if (quit) {
                            activity.finish();
                        }
                    }
                })
                .setPositiveButtonRes(ResUtils2.stringId("m4399_ope_game_box_download"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        reportEvent(196, trace);
                        // The dialog is already dismissed here, so the config's result is handled
                        // with no dialog on screen.
                        SdkEnterConfigLoader.loadConfig(new Callback() {
                            @Override
                            public void onResult(ApiResult result) {
                                // A failed config load ends the flow silently: nothing is
                                // downloaded and nothing is shown.
                                if (!result.isSuccess()) {
                                    return;
                                }
                                // On success the result's data is read as a JSONObject; its "url"
                                // is the download address and "com.m4399.gamecenter" goes in as
                                // the second argument.
                                new DownloadHelper().showStatusByUrlAndPath(((JSONObject) result.getData()).optString("url"), "com.m4399.gamecenter");
                            }
                        });
                    }
                }), ResUtils2.getString("m4399_ope_game_box_support_message"));
    }
}
