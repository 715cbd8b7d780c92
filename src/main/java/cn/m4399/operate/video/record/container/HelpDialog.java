/*
 * Shows the recording introduction dialog and keeps a per-user first-visit flag in Prefs.
 * Dismissing the intro, by its positive button or its close icon, opens the main record menu only
 * on the first dismissal for that uid. checkFirstEnter both reads the flag and, when asked, clears
 * it. RecordMenus.enterRecordMenu only reads it, to choose between this intro and the menu.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import cn.m4399.operate.DeviceInfo;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.support.app.ActionButtonDialog;
import cn.m4399.operate.support.app.BaseDialog;

class HelpDialog extends ActionButtonDialog {
    static void showIntro(final Activity activity) {
        new HelpDialog(
                activity,
                new BaseDialog
                        .BaseDialogBuilder()
                        .setTitleRes(ResUtils2.stringId("m4399_record_menu_introduce_title"))
                        .setWidthRes(ResUtils2.dimenId("m4399_ope_dialog_width_304"))
                        .setPositiveButtonRes(ResUtils2.stringId("m4399_record_menu_introduce_btn"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Returns true and clears the flag only on the first dismissal for
                                // this uid. Later dismissals, such as when the intro is reopened
                                // from the menu's help entry, just close the dialog.
                                if (checkFirstEnter(true)) {
                                    RecordMenus.MainMenuDialog.showMenu(activity);
                                }
                            }
                        })
        ).show();
    }

    /**
     * The key is scoped by the current user's uid and defaults to true when absent. With
     * record=false it only reads the flag. With record=true it also writes false, so a second call
     * for the same uid returns false.
     */
    static boolean checkFirstEnter(boolean record) {
        String key = "key_first_enter_" + ProviderRegistry.getInstance().getUserModel().uid;
        boolean firstEnter = Prefs.getBoolean(key, true);
        if (firstEnter && record) {
            Prefs.putBoolean(key, false);
        }
        return firstEnter;
    }

    public HelpDialog(Activity activity, BaseDialogBuilder builder) {
        // The layout is forced onto whatever builder the caller passes, so showIntro's builder
        // only supplies the title, width and button.
        super(activity, builder.setLayoutRes(ResUtils2.layoutId("m4399_record_help_dialog")));
        // Stored so the close-icon handler can reach the activity through getOwnerActivity() when
        // it opens the menu.
        setOwnerActivity(activity);
    }

    @Override
    protected void initViews() {
        super.initViews();
        setClickListenerById(ResUtils2.viewId("m4399_ope_id_iv_close"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (checkFirstEnter(true)) {
                    RecordMenus.MainMenuDialog.showMenu(getOwnerActivity());
                }
            }
        });
    }

    @Override
    protected void initData() {
        // In portrait the scroll area is capped at 154dp; in landscape it keeps the layout's own
        // height. The cast assumes the scroll view's parent is a FrameLayout.
        ScrollView v = (ScrollView) findViewById(ResUtils2.viewId("m4399_record_help_scroll"));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) v.getLayoutParams();
        if (DeviceInfo.getInstance().getScreen().isVertical()) {
            params.height = ResUtils2.dpToPx(154);
        }
        v.setLayoutParams(params);
    }
}
