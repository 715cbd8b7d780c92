/*
 * Runs the permission steps that must pass before screen recording, with no view of its own. On
 * creation it checks microphone access, asks for it if it is missing, and then asks the system for
 * screen capture consent. Answers arrive in onRequestPermissionsResult (code 1) and
 * onActivityResult. Consent is handed to RecordService.startWithPermission; a refusal finishes the
 * host activity and reopens the record menu. When the microphone prompt will no longer appear, a
 * dialog sends the user to the app's settings page, and the check repeats on return.
 * permanentlyDenied and delayMillis carry state between these callbacks and the dialog.
 */
package cn.m4399.operate.video.record.container;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.m4399.operate.AndroidVersion;
import cn.m4399.operate.AppUtils;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.support.app.AbsFragment;
import cn.m4399.operate.support.app.ActionButtonDialog;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.video.record.sus.SuspensionManager;

/**
 * 管理录屏系统权限流程的片段。发现权限未申请或已禁用时，引导用户启用权限，并返回结果。
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class PermissionFragment extends AbsFragment {
    /**
     * Request code for the capture consent screen; the runtime permission request uses the literal
     * 1 instead.
     */
    private static final int SCREEN_RECORD_REQUEST = 2;
    private static final int APP_DETAIL_SETTINGS_REQUEST = 3;

    /**
     * hasRecordPermission, updatePermanentlyDenied and the settings return check all read entry 0,
     * the microphone permission.
     */
    private final String[] permissions = {
            Manifest.permission.RECORD_AUDIO,
    };
    /**
     * Set from shouldShowRequestPermissionRationale right after the request is sent, and read
     * again when the request is refused.
     */
    private boolean permanentlyDenied;
    /**
     * Delay in ms before the record menu reopens after capture is declined; 0 until the settings
     * dialog has been shown, then 50.
     */
    private int delayMillis = 0;

    @Override
    protected int getLayoutId() {
        // Returns 0, and onCreateView returns null, so the fragment only receives permission and
        // activity results.
        return 0;
    }

    @Override
    protected void initViews() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts the flow before any view exists; checkAndRequest returns early if the activity is
        // missing or not alive.
        checkAndRequest(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void onHostFinishing() {
        super.onHostFinishing();
        // The exit animation is replaced only when the display is rotated 270 degrees.
        if (getActivity() == null || getActivity().getWindowManager().getDefaultDisplay().getOrientation() != Surface.ROTATION_270) {
            return;
        }
        getActivity().overridePendingTransition(ResUtils2.animId("m4399_ope_support_slide_in_left"), ResUtils2.animId("m4399_ope_support_slide_out_left"));
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode != 1) {
            return;
        }

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // 请求开启录制权限结果。
        boolean grant = false;
        // grant ends true only if every result is granted; an empty array, as from an interrupted
        // request, leaves it false.
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_GRANTED) {
                grant = true;
                continue;
            }
            grant = false;
            break;
        }

        // The permission is checked again, so on devices that use the audio probe the probe must
        // also succeed before capture is requested.
        if (grant && hasRecordPermission(activity)) {
            requestScreenCapture(activity);
        } else {
            // The dialog appears only if the flag was already true after sending the request and
            // is still true now, meaning the system will not prompt again; a plain refusal ends
            // the flow.
            if (permanentlyDenied && updatePermanentlyDenied(activity)) {
                showPermissionDialog(activity);
            } else {
                activity.finish();
                // The menu opens on the registry's current activity, because this host activity
                // has just been finished.
                RecordMenus.enterRecordMenu(ProviderRegistry.getInstance().getActivity());
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // 从系统权限管理页面返回后，再次检查权限普通，未开启时再次提示。
        if (requestCode == APP_DETAIL_SETTINGS_REQUEST && ContextCompat.checkSelfPermission(
                getActivity(), permissions[0]) != PackageManager.PERMISSION_GRANTED) {
            showPermissionDialog(activity);
            return;
        }
        // Only an accepted capture prompt starts recording. Other results, such as a cancelled
        // prompt or a settings return with the permission now granted, reopen the menu unless the
        // floating window is showing.
        if (resultCode == Activity.RESULT_OK && requestCode == SCREEN_RECORD_REQUEST) {
            // 允许录屏权限后立即开启录制。
            RecordService.startWithPermission(activity, resultCode, data);
        } else if (!SuspensionManager.getInstance().isShowing()) {
            // 放弃录制权限，返回选项菜单。
            RecordContainer.getInstance().postDelayed(() -> RecordMenus.enterRecordMenu(ProviderRegistry.getInstance().getActivity()), delayMillis);
        }
        // Reached on every path past the settings check.
        activity.finish();
    }

    private boolean hasRecordPermission(Activity activity) {
        try {
            // From Android M the runtime permission state decides, except on blackshark-branded
            // devices. Those devices and older versions instead open the microphone briefly and
            // see whether recording starts.
            if (AndroidVersion.sdkInt >= Build.VERSION_CODES.M && !Build.BRAND.equalsIgnoreCase("blackshark")) {
                return ContextCompat.checkSelfPermission(
                        activity,
                        permissions[0]) == PackageManager.PERMISSION_GRANTED;
            } else {
                // Probe at 44100 Hz, stereo, 16-bit PCM, using the minimum buffer size.
                int bufferSize = AudioRecord.getMinBufferSize(44100,
                        AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
                AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
                        AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                boolean isRecording = true;
                try {
                    audioRecord.startRecording();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                // startRecording can fail without throwing, so the recording state is read
                // instead.
                if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    isRecording = false;
                }
                // The probe recorder is stopped and released before returning, so the microphone
                // is free again.
                audioRecord.stop();
                audioRecord.release();

                return isRecording;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception from the probe, such as stop on a recorder that never initialised,
            // counts as no permission.
            return false;
        }
    }

    private void showPermissionDialog(Activity activity) {
        // If the permission was granted meanwhile, the dialog is skipped and capture is requested
        // directly.
        if (hasRecordPermission(activity)) {
            requestScreenCapture(activity);
            return;
        }
        BaseDialog.BaseDialogBuilder builder = new BaseDialog.BaseDialogBuilder()
                .setTitleRes(ResUtils2.stringId("m4399_record_permission_open_title"))
                .setWidthRes(ResUtils2.dimenId("m4399_ope_dialog_width_304"))
                .setLayoutRes(ResUtils2.layoutId("m4399_record_permission_set_dialog"));

        new ActionButtonDialog(activity, builder) {
            @Override
            protected void initData() {
                // Marks that the dialog has been shown, so a later declined capture waits 50 ms
                // before reopening the menu.
                delayMillis = 50;

                LinearLayout container = findViewById(ResUtils2.viewId("m4399_record_permission_item"));
                // Each item opens this app's details settings page; the result returns with
                // APP_DETAIL_SETTINGS_REQUEST.
                for (int i = 0; i < PermissionDialog.permissionItems.length - 1; i++) {
                    final String permission = permissions[i];
                    addPermissionItem(container, PermissionDialog.permissionItems[i], permission, v -> {
                        dismiss();
                        Intent localIntent = new Intent();
                        localIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        localIntent.setData(Uri.parse("package:" + activity.getPackageName()));
                        startActivityForResult(localIntent, APP_DETAIL_SETTINGS_REQUEST);
                    });
                }

                setInvisibleById(ResUtils2.viewId("m4399_record_set_margin"), true);
                // Closing the dialog abandons recording: the activity finishes and the record menu
                // reopens.
                setClickListenerById(ResUtils2.viewId("m4399_ope_id_iv_close"), v -> {
                    dismiss();
                    activity.finish();
                    RecordMenus.enterRecordMenu(ProviderRegistry.getInstance().getActivity());
                });
            }
        }.show();
    }

    /**
     * Builds one row through PermissionDialog, shows its switch icon and tags it with the
     * permission. The on or off drawable is chosen from a fresh hasRecordPermission check.
     */
    private void addPermissionItem(LinearLayout container, int[] items, String permission, View.OnClickListener clickListener) {
        View permissionItem = new PermissionDialog().addPermissionItem(container, items, true);
        permissionItem.setOnClickListener(clickListener);

        final ImageView switchButton = permissionItem.findViewById(ResUtils2.viewId("m4399_record_id_micro_switch"));
        switchButton.setVisibility(View.VISIBLE);
        switchButton.setTag(permission);
        switchButton.setBackgroundResource(ResUtils2.drawableId(
                hasRecordPermission(getActivity()) ? "m4399_record_set_voice_switch_on" : "m4399_record_sett_voice_switch_off"
        ));
    }

    private void requestScreenCapture(Activity activity) {
        MediaProjectionManager mediaProjectionManager =
                (MediaProjectionManager) activity.getSystemService(
                        Context.MEDIA_PROJECTION_SERVICE);

        // 权限申请通过，请求录屏授权，结果由当前片段处理。
        startActivityForResult(
                mediaProjectionManager.createScreenCaptureIntent(),
                SCREEN_RECORD_REQUEST);
    }

    private void checkAndRequest(Activity activity) {
        if (!AppUtils.isActivityAlive(activity)) {
            return;
        }

        if (hasRecordPermission(activity)) {
            requestScreenCapture(activity);
        } else {
            // The answer arrives in onRequestPermissionsResult with code 1.
            requestPermissions(permissions, 1);
        }

        // Read right after the request is sent, before the user answers;
        // onRequestPermissionsResult reads it again on refusal.
        updatePermanentlyDenied(activity);
    }

    private boolean updatePermanentlyDenied(Activity activity) {
        // A false rationale means either never asked or asked not to be asked again, which is why
        // the flag is compared before and after the request.
        permanentlyDenied = !ActivityCompat.shouldShowRequestPermissionRationale(
                activity, permissions[0]);
        return permanentlyDenied;
    }
}
