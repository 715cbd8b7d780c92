/*
 * Before recording, either explains the audio and video permissions in a one-time dialog or goes
 * straight to a translucent OperateActivity hosting PermissionFragment. A per-user Prefs flag
 * decides which. The first call for a uid shows the dialog: its button then opens the permission
 * page, and its close icon returns to the record menu. Every later call opens the page directly.
 * permissionItems supplies the rows that addPermissionItem inflates into the dialog.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.ActivityLauncher;
import cn.m4399.operate.AppContext;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.support.app.ActionButtonDialog;
import cn.m4399.operate.support.app.BaseDialog;

class PermissionDialog {
    /**
     * Each row holds three resource ids in fixed order: title string, description string, then
     * drawable icon. addPermissionItem reads them by index 0, 1 and 2, so a row with fewer entries
     * would fail there.
     */
    final static int[][] permissionItems = {
            {
                    ResUtils2.stringId("m4399_record_permission_audio_title"),
                    ResUtils2.stringId("m4399_record_permission_audio_desc"),
                    ResUtils2.drawableId("m4399_record_permission_audio")},
            {
                    ResUtils2.stringId("m4399_record_permission_video_title"),
                    ResUtils2.stringId("m4399_record_permission_video_desc"),
                    ResUtils2.drawableId("m4399_record_permission_video")},
    };

    /**
     * Unlike HelpDialog.checkFirstEnter, this always clears the flag on a first read. Calling it
     * at all uses up the first visit, so it is called once per show and nowhere else.
     */
    private boolean isFirstEnter() {
        String key = "key_first_enter_permission_" + ProviderRegistry.getInstance().getUserModel().uid;
        boolean firstEnter = Prefs.getBoolean(key, true);
        if (firstEnter) {
            Prefs.putBoolean(key, false);
        }
        return firstEnter;
    }

    void show(Activity activity) {
        // Only the very first call for this uid shows the explanatory dialog; every other call
        // skips straight to the permission page.
        if (isFirstEnter()) {
            new ActionButtonDialog(
                    activity,
                    new BaseDialog.BaseDialogBuilder()
                            .setTitleRes(ResUtils2.stringId("m4399_record_permission_open_title"))
                            .setWidthRes(ResUtils2.dimenId("m4399_ope_dialog_width_304"))
                            .setLayoutRes(ResUtils2.layoutId("m4399_record_permission_set_dialog"))
                            .setPositiveButtonRes(ResUtils2.stringId("m4399_record_suspension_pop_known"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                    dialog.dismiss();
                                    // The permission page opens only after the dialog is
                                    // dismissed, so the two never overlap.
                                    openPermissionPage(activity);
                                }
                            })
            ) {
                @Override
                protected void initData() {
                    // Rows are added in permissionItems order, audio then video, and are passed
                    // closable=false so they do not take clicks.
                    LinearLayout layout = (LinearLayout) findViewById(ResUtils2.viewId("m4399_record_permission_item"));
                    for (int[] item : permissionItems) {
                        addPermissionItem(layout, item, false);
                    }

                    setClickListenerById(ResUtils2.viewId("m4399_ope_id_iv_close"), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismiss();
                            // Closing without accepting returns to the record menu, using the
                            // registry's current activity rather than the activity given to show.
                            RecordMenus.enterRecordMenu(ProviderRegistry.getInstance().getActivity());
                        }
                    });
                }
            }.show();
        } else {
            openPermissionPage(activity);
        }
    }

    /**
     * The row is attached to the layout before its texts and icon are set. closable only decides
     * whether the row takes clicks. The row is returned so a caller can wire it further.
     */
    View addPermissionItem(LinearLayout layout, int[] item, boolean closable) {
        View view = AppContext.inflate(ResUtils2.layoutId("m4399_record_permission_item"));

        layout.addView(view);

        ((TextView) view.findViewById(ResUtils2.viewId("m4399_record_id_micro_title")))
                .setText(item[0]);
        ((TextView) view.findViewById(ResUtils2.viewId("m4399_record_id_micro_desc")))
                .setText(item[1]);
        ((ImageView) view.findViewById(ResUtils2.viewId("m4399_record_permission_iv_icon")))
                .setImageResource(item[2]);
        view.setClickable(closable);

        return view;
    }

    private void openPermissionPage(Activity activity) {
        // ActivityLauncher.prepare is called with the activity before the intent is built and
        // started.
        ActivityLauncher.prepare(activity);

        // The theme and entry fragment are passed as string-keyed extras: a translucent activity
        // theme and the class name of PermissionFragment.
        Intent intent = new Intent(activity, OperateActivity.class);
        intent.putExtra("AbsActivity.KEY_ACTIVITY_THEME", ResUtils2.styleId("m4399.Operate.Theme.Activity.Translucent"));
        intent.putExtra("AbsActivity.KEY_ENTRY_FRAGMENT", PermissionFragment.class.getName());

        activity.startActivity(intent);
    }
}
