/*
 * Stores two screen-recording preferences, the clip length in seconds and whether the microphone
 * is recorded, and shows a dialog that edits them. The static getters read both values from Prefs,
 * falling back to 30 seconds and voice on, and ScreenRecorder reads the voice flag when a capture
 * starts. The dialog writes to Prefs on each tap, so there is no separate save step and a choice
 * takes effect at once.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.AbstractPlaceholder2;
import cn.m4399.operate.ObjectFilter;
import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.CheckableListAdapter;
import cn.m4399.operate.Prefs;

import java.util.ArrayList;
import java.util.List;

public abstract class RecordSettings {
    /**
     * The key carries the user id read once when the class is initialised, so each user gets a
     * separate voice flag, but the id is fixed for the life of the class.
     */
    private static final String voiceSwitchKey =
            "key_voice_switch_" + ProviderRegistry.getInstance().getUserModel().uid;

    static void showSettings(Activity activity) {
        new RecordSettingsDialog(activity, new BaseDialog.BaseDialogBuilder()).show();
    }

    /**
     * Stored in seconds; with nothing saved yet it returns 30, the first choice in the dialog
     * grid.
     */
    public static int getSelectedDuration() {
        return Prefs.getInt("key_select_duration_item", 30);
    }

    public static boolean isVoiceEnabled() {
        return Prefs.getBoolean(voiceSwitchKey, true);
    }

    private static class RecordSettingsDialog extends BaseDialog {

        /**
         * The context must be an Activity because it is cast to one to become the owner activity;
         * any other Context throws ClassCastException.
         */
        public RecordSettingsDialog(Context context, BaseDialogBuilder builder) {
            super(context, builder.setLayoutRes(ResUtils2.getLayoutId("m4399_record_set_main_dialog"))
                    .setWidthRes(ResUtils2.getDimenId("m4399_dialog_width_medium")));
            setOwnerActivity((Activity) context);
        }

        /**
         * @return True if sound enabled, false if disabled.
         */
        private boolean toggleVoice(boolean doIt) {
            if (doIt) {
                Prefs.putBoolean(voiceSwitchKey, !isVoiceEnabled());
            }

            return isVoiceEnabled();
        }

        @Override
        protected void initViews() {
            applyWidth();
        }

        @Override
        protected void initData() {
            // Init durations
            final List<Integer> durations = new ArrayList<>();
            durations.add(30);
            durations.add(60);
            durations.add(120);
            durations.add(180);
            final GridView view = (GridView) findViewById(ResUtils2.getViewId("m4399_record_setting_durations"));
            // SettingsDialogBase is handed to the adapter as the cell class, and each cell shows
            // its value with an "s" suffix, e.g. "120s".
            final CheckableListAdapter adapter = new CheckableListAdapter(view, durations,
                    SettingsDialogBase.class, ResUtils2.getLayoutId("m4399_record_set_duration_item"));
            view.setAdapter(adapter);
            view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    adapter.checkItem(position);

                    // Stores the seconds value of the tapped cell rather than its position, so
                    // tapping the third cell saves 120.
                    Prefs.putInt("key_select_duration_item", durations.get(position));
                }
            });
            // Marks the cell whose value equals the stored duration; the Integer target is unboxed
            // for the comparison, so values compare by number.
            adapter.checkFirstMatch(new ObjectFilter<Integer>() {
                @Override
                public boolean test(Integer target) {
                    return target == getSelectedDuration();
                }
            });

            // Bind actions
            setClickListenerById(ResUtils2.getViewId("m4399_id_record_setting_quit"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            setClickListenerById(ResUtils2.getViewId("m4399_record_id_micro_switch"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The background follows the value toggleVoice returns after writing, so the
                    // icon shows the newly stored state.
                    findViewById(ResUtils2.getViewId("m4399_record_id_micro_switch")).setBackgroundResource(
                            toggleVoice(true) ? ResUtils2.getDrawableId("m4399_record_set_voice_switch_on")
                                    : ResUtils2.getDrawableId("m4399_record_sett_voice_switch_off"));
                }
            });
            // Set state init for voice switch.
            findViewById(ResUtils2.getViewId("m4399_record_id_micro_switch")).setBackgroundResource(
                    toggleVoice(false) ? ResUtils2.getDrawableId("m4399_record_set_voice_switch_on")
                            : ResUtils2.getDrawableId("m4399_record_sett_voice_switch_off"));
        }
    }

    /** A duration cell: the seconds it sets. */
    private static class SettingsDialogBase extends AbstractPlaceholder2 {
        private TextView text;

        @Override
        protected void initView(View itemView) {
            // The item layout's root view is itself the TextView, so the cell view is cast
            // directly.
            text = (TextView) itemView;
        }

        @Override
        protected void bindView(int position, Object item) {
            text.setText(item + "s");
        }
    }
}
