/*
 * Entry point and main menu for recording. enterRecordMenu sets the container's state to 1 and
 * shows either the one-time intro or MainMenuDialog. The menu's entries start an edit-mode or
 * plain recording session, open the video list or settings, show help, or quit. The menu rereads
 * the unpublished video count and selected duration every time it gains focus, so changes made in
 * settings or the list show up on return. Both recording entrances go through StorageChecker
 * before a session starts.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.Callback;
import cn.m4399.operate.DeviceInfo;
import cn.m4399.operate.Logger2;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.Stats;
import cn.m4399.operate.StorageChecker;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.result.ApiResult;
import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.app.MessageDialog;
import videoshare.VideoModel;
import cn.m4399.operate.video.record.sus.SuspensionManager;
import cn.m4399.operate.video.record.videolist.MyVideoFragment;

abstract class RecordMenus {
    /**
     * Reads the intro flag without clearing it; the flag is cleared only when the intro itself is
     * dismissed.
     */
    static void enterRecordMenu(Activity activity) {
        getContainer().state = 1;
        if (HelpDialog.checkFirstEnter(false)) {
            HelpDialog.showIntro(activity);
        } else {
            MainMenuDialog.showMenu(activity);
        }
    }

    private static Activity currentActivity() {
        return ProviderRegistry.getInstance().getActivity();
    }

    private static RecordContainer getContainer() {
        return RecordContainer.getInstance();
    }

    /**
     * Layout and medium width are always applied over the caller's builder. The context is cast to
     * Activity for the owner, so it must be one.
     */
    static class MainMenuDialog extends BaseDialog {
        public MainMenuDialog(Context context, BaseDialogBuilder builder) {
            super(context, builder.setLayoutRes(ResUtils2.layoutId("m4399_record_menu_main_dialog"))
                    .setWidthRes(ResUtils2.dimenId("m4399_dialog_width_medium")));
            setOwnerActivity((Activity) context);
        }

        static void showMenu(final Activity activity) {
            new MainMenuDialog(
                    activity,
                    new BaseDialogBuilder()
            ).show();
        }

        /**
         * Runs again on every focus gain through onWindowFocusChanged. It therefore only sets
         * texts, backgrounds, orientation and a flag, which can be repeated safely.
         */
        @Override
        protected void initViews() {
            ViewGroup videoMenu = (ViewGroup) findViewById(ResUtils2.viewId("m4399_ope_id_record_menu_my_video"));

            VideoModel[] videos = getContainer().recordController.getUnpublishedModels();
            // Counts unpublished models whose file still exists, logging each model. Example:
            // three unpublished models, one with its file deleted, show 2.
            int count = 0;
            for (VideoModel v : videos) {
                Logger2.log("%s", v);
                if (getContainer().recordController.videoFileExists(v)) {
                    count++;
                }
            }

            View editEntrance = findViewById(ResUtils2.viewId("m4399_record_id_entrance_edit"));
            editEntrance.findViewById(ResUtils2.viewId("m4399_id_record_menu_entrance_iv"))
                    .setBackgroundResource(ResUtils2.drawableId("m4399_record_menu_edit"));
            TextView title = (TextView) editEntrance.findViewById(ResUtils2.viewId("m4399_id_record_menu_entrance_tv_title"));
            // The duration is wrapped in a coloured font tag, substituted into the cut title
            // string, then rendered with Html.fromHtml. For example, 30 becomes a coloured "30s".
            String prompt = "<font color='#27c089'>" + RecordSettings.getSelectedDuration() + "s</font>";
            title.setText(Html.fromHtml(ResUtils2.format(ResUtils2.stringId("m4399_record_menu_cut_title"), prompt)));
            ((TextView) editEntrance.findViewById(ResUtils2.viewId("m4399_id_record_menu_entrance_tv_desc")))
                    .setText(ResUtils2.stringId("m4399_record_menu_cut_desc"));

            // The video row's prompt is the existing-file count; the settings row's prompt is the
            // selected duration formatted into its string.
            bindMenuItem(videoMenu, ResUtils2.stringId("m4399_record_menu_my_video"), String.valueOf(count));
            bindMenuItem((ViewGroup) findViewById(ResUtils2.viewId("m4399_ope_id_record_menu_set")),
                    ResUtils2.stringId("m4399_record_menu_set"),
                    ResUtils2.format(ResUtils2.stringId("m4399_record_menu_set_time"), RecordSettings.getSelectedDuration()));
            findViewById(ResUtils2.viewId("m4399_ope_id_record_menu_set"))
                    .setBackgroundResource(ResUtils2.drawableId("m4399_ope_support_dialog_btn_single_bg"));

            ((LinearLayout) findViewById(ResUtils2.viewId("m4399_record_id_ll_entrance")))
                    .setOrientation(DeviceInfo.getInstance().getScreen().isVertical() ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);

            // Dim behind is added here and cleared by clearKeepScreenOn before help, quit or
            // settings open. Because initViews reruns on focus gain, the dim comes back when the
            // menu is in front again.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        @Override
        protected void initData() {
            setClickListenerById(ResUtils2.viewId("m4399_id_record_menu_help"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearKeepScreenOn();

                    HelpDialog.showIntro(getOwnerActivity());
                }
            });

            setClickListenerById(ResUtils2.viewId("m4399_id_record_menu_quit"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearKeepScreenOn();

                    // The positive button only closes this confirmation. The negative button ends
                    // the session: it finishes the suspension, stops recording without deleting
                    // the file, and closes both dialogs.
                    new MessageDialog(
                            getOwnerActivity(),
                            new BaseDialogBuilder()
                                    .setTitleRes(ResUtils2.stringId("m4399_record_menu_quit_title"))
                                    .setWidthRes(ResUtils2.dimenId("m4399_dialog_width_304"))
                                    .setPositiveButtonRes(ResUtils2.stringId("m4399_record_menu_quit_btn_postive"), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setNegativeButtonRes(ResUtils2.stringId("m4399_record_menu_quit_btn_negative"), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            SuspensionManager.getInstance().finishRecord();
                                            getContainer().stopRecording(currentActivity(), false);

                                            dialog.dismiss();
                                            MainMenuDialog.this.dismiss();
                                        }
                                    }),
                            ResUtils2.stringId("m4399_record_menu_quit_msg")) {
                        @Override
                        protected void initData() {
                            // Base setup runs first. Then the title's top margin is set to 28dp,
                            // and the message gets 6dp above and 10dp below. Both casts assume
                            // LinearLayout parents.
                            super.initData();

                            {
                                View v = (TextView) findViewById(ResUtils2.viewId("m4399_id_tv_dialog_title"));
                                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
                                params.setMargins(params.leftMargin, ResUtils2.dpToPx(28),
                                        params.rightMargin, params.bottomMargin);
                                v.setLayoutParams(params);
                            }

                            {
                                View v = (TextView) findViewById(ResUtils2.viewId("m4399_component_tv_message"));
                                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
                                params.setMargins(params.leftMargin, ResUtils2.dpToPx(6), params.rightMargin, ResUtils2.dpToPx(10));
                                v.setLayoutParams(params);
                            }
                        }
                    }.show();
                }
            });

            setClickListenerById(ResUtils2.viewId("m4399_record_id_entrance_edit"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The edit entrance starts a session with dynamic load on. prepare=true sets
                    // state 2, and the menu closes only after storage passes.
                    new StorageChecker().check(getOwnerActivity(), getContainer().recordController.ensureVideoDir(), new Callback() {
                        @Override
                        public void onResult(ApiResult result) {
                            if (result.isSuccess()) {
                                getContainer().startSuspendedRecord(currentActivity(), true, true);

                                Stats.report(64);
                                dismiss();
                            }
                        }
                    });
                }
            });

            setClickListenerById(ResUtils2.viewId("m4399_record_id_entrance_recording"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new StorageChecker().check(getOwnerActivity(), getContainer().recordController.ensureVideoDir(), new Callback() {
                        @Override
                        public void onResult(ApiResult result) {
                            if (result.isSuccess()) {
                                // State 2 is set here and again by prepare=true inside
                                // startSuspendedRecord. Dynamic load is off for this entrance.
                                getContainer().state = 2;
                                getContainer().startSuspendedRecord(currentActivity(), false, true);

                                Stats.report(78);
                                dismiss();
                            }
                        }
                    });
                }
            });

            setClickListenerById(ResUtils2.viewId("m4399_ope_id_record_menu_my_video"), new View.OnClickListener() {
                private long lastClickTime;

                @Override
                public void onClick(View v) {
                    // Clicks within 500 ms of the previous click are ignored, and lastClickTime
                    // updates on every click. Example: clicks at t, t+300 and t+900 open the list
                    // at t and t+900, because t+900 is 600 ms after the ignored click.
                    long tmp = SystemClock.elapsedRealtime();

                    if (tmp - lastClickTime > 500) {
                        AbsActivity
                                .newLauncher(getOwnerActivity(), OperateActivity.class)
                                .setEntryFragment(MyVideoFragment.class)
                                .start();
                    }
                    lastClickTime = tmp;
                }
            });

            setClickListenerById(ResUtils2.viewId("m4399_ope_id_record_menu_set"), new View.OnClickListener() {
                private long lastClickTime;

                @Override
                public void onClick(View v) {
                    long tmp = SystemClock.elapsedRealtime();

                    // Same 500 ms debounce as the video entry; the dim is cleared only when
                    // settings actually open.
                    if (tmp - lastClickTime > 500) {
                        clearKeepScreenOn();
                        RecordSettings.showSettings(getOwnerActivity());
                    }
                    lastClickTime = tmp;
                }
            });
        }

        /**
         * Clears the dim-behind flag that initViews adds.
         */
        private void clearKeepScreenOn() {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        /**
         * Sets the row title and makes its prompt and arrow visible. Each container must contain
         * all three views, or findViewById returns null and this fails.
         */
        private void bindMenuItem(ViewGroup container, int title, String prompt) {
            ((TextView) container.findViewById(ResUtils2.viewId("m4399_record_id_menu_item_tv"))).setText(title);

            TextView tvPrompt = (TextView) container.findViewById(ResUtils2.viewId("m4399_record_id_menu_prompt"));
            tvPrompt.setVisibility(View.VISIBLE);
            tvPrompt.setText(prompt);

            container.findViewById(ResUtils2.viewId("m4399_record_id_menu_arrow")).setVisibility(View.VISIBLE);
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            // Re-applies the current window attributes. When focus returns, it rebuilds the views,
            // refreshing the count, duration and dim after another dialog or screen closes.
            Window window = getWindow();
            if (window != null) {
                window.setAttributes(window.getAttributes());
            }
            if (hasFocus) {
                initViews();
            }
        }
    }
}
