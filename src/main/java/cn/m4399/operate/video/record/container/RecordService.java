/*
 * Runs screen recording as a started service whose intents carry a KEY_ACTION step. Step 1 enters
 * the foreground and builds the recorder from the capture consent. Step 2 checks free storage and
 * starts recording through StartRecordingCallback. Step 3 pauses by detaching the surface and
 * stopping the recorder, and step 4 releases everything and stops the service. Progress is written
 * to RecordContainer's state (3 prepared, 4 recording, 2 after destroy unless it is 6). The
 * recorder, executor, paused and storageInsufficient fields are shared with the callback and
 * storage check classes in this package. onDestroy saves a thumbnail and, after a failed storage
 * check, shows a storage dialog.
 */
package cn.m4399.operate.video.record.container;

import cn.m4399.operate.result.ApiResult;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;
import android.text.Html;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import cn.m4399.operate.Callback;
import cn.m4399.operate.FileUtils;
import cn.m4399.operate.Logger2;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.StorageChecker;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.support.app.ActionButtonDialog;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.video.record.sus.SuspensionManager;

import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * 处理悬浮窗录屏业务，管理录屏前后台服务。
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class RecordService extends Service {
    // intent 数据携带属性
    private static final String KEY_PERMISSION_CODE = "RecordService.KEY_PERMISSION_CODE";
    private static final String KEY_PERMISSION_DATA = "RecordService.KEY_PERMISSION_DATA";
    private static final String KEY_ACTION = "RecordService.KEY_ACTION";
    /**
     * Static so onDestroy cancels the notification that ensureForeground posted under this
     * randomly chosen id.
     */
    private static int notificationId;
    /**
     * Set by step 1, and null before that and after step 4 or destroy; StartRecordingCallback
     * reads it to start recording.
     */
    ScreenRecorder recorder;
    /**
     * Single-thread executor created by step 1; it runs the periodic storage check and is shut
     * down on pause, release and destroy.
     */
    ScheduledThreadPoolExecutor executor;
    /**
     * True after step 3 succeeds, so step 4 releases the parts directly instead of calling
     * recorder.stop.
     */
    boolean paused;
    /**
     * Set by StorageCheckListener just before stopSelf, so that onDestroy shows the storage
     * dialog.
     */
    boolean storageInsufficient;
    private NotificationManager notificationManager;
    private MediaProjection mediaProjection;

    /**
     * Carries the capture prompt's result code and data; action 1 makes onStartCommand build the
     * recorder.
     */
    static void startWithPermission(Activity activity, int code, Intent data) {
        Intent intent = new Intent(activity, RecordService.class);
        intent.putExtra(KEY_PERMISSION_CODE, code);
        intent.putExtra(KEY_PERMISSION_DATA, data);
        intent.putExtra(KEY_ACTION, 1);
        startServiceCompat(activity, intent);
    }

    final RecordContainer getRecordManager() {
        return RecordContainer.getInstance();
    }

    /**
     * Not cancelable, so it closes only through the continue button or the close icon.
     */
    private void showStorageDialog(Activity activity, final String content) {
        BaseDialog.BaseDialogBuilder builder = new BaseDialog.BaseDialogBuilder()
                .setWidthRes(ResUtils2.dimenId("m4399_dialog_width_medium"))
                .setLayoutRes(ResUtils2.layoutId("m4399_ope_insufficient_storage_space_dialog"))
                .setCancelable(false)
                .setPositiveButtonRes(ResUtils2.stringId("m4399_record_insufficient_storage_space_positive_continue"),
                        (dialog, which) -> dialog.dismiss()
                );

        new ActionButtonDialog(activity, builder) {
            @Override
            protected void initData() {
                // content is HTML, so the free-space figure keeps its colour.
                setTextById(ResUtils2.viewId("m4399_record_id_check_content"), Html.fromHtml(content));
                setTextResById(ResUtils2.viewId("m4399_record_id_check_tip"),
                        ResUtils2.stringId("m4399_record_insufficient_storage_space_tip"));
                setClickListenerById(ResUtils2.viewId("m4399_ope_id_ib_close"), v -> dismiss());
            }
        }.show();
    }

    /**
     * Starts {@link RecordService}, as a foreground service on Android Q and above.
     */
    static void startServiceCompat(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            // A service started this way has to call startForeground shortly afterwards;
            // ensureForeground does that in step 1.
            context.startForegroundService(intent);
        } else {

            context.startService(intent);
        }
    }

    /**
     * Reports SUCCESS or FAILURE synchronously, on the caller's thread, for the record
     * controller's storage path.
     */
    final void checkFreeSpace(StorageChecker checker, Callback callback) {
        callback.onResult(
                checker.hasEnoughSpace(
                        getRecordManager().recordController.getStoragePath()) ?
                        ApiResult.SUCCESS : ApiResult.FAILURE);
    }

    private boolean startRecording(Intent intent) {
        // Enters the foreground first, before the projection is obtained.
        ensureForeground();
        MediaProjection mediaProjection = getMediaProjection(intent);

        if (mediaProjection != null) {
            try {
                // 创建录制器并关联 MediaProjection。
                recorder = new ScreenRecorder(getApplicationContext())
                        .setOutputPath(getRecordManager().recordController.createOutputPath(true))
                        .start(mediaProjection);

                // Errors only show a toast and write a log; the state and the service are left
                // unchanged.
                recorder.recorder.setOnErrorListener((mr, what, extra) -> {
                    ToastUtils.show(ResUtils2.stringId("m4399_record_msg_error_recording"));
                    Logger2.error(ResUtils2.formatString(ResUtils2.stringId("m4399_record_msg_cap_error_recording"), what, extra));
                });

                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
                // stopSelf leads to onDestroy; recorder is still null then, so only the
                // notification and state are handled.
                stopSelf();
                return false;
            }
        }

        // A null projection, such as from missing consent data, returns false without stopping the
        // service.
        return false;
    }

    private MediaProjection getMediaProjection(Intent intent) {
        // Only the first call reads the intent; later calls reuse the projection until step 4 or
        // onDestroy clears it.
        if (mediaProjection == null) {
            Intent data = intent.getParcelableExtra(KEY_PERMISSION_DATA);
            // -1 when the extra is absent.
            int resultCode = intent.getIntExtra(KEY_PERMISSION_CODE, -1);
            MediaProjectionManager projectionManager =
                    (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            mediaProjection = projectionManager.getMediaProjection(resultCode, data);
        }

        return mediaProjection;
    }

    private void ensureForeground() {

        // Runs once per service life: notificationManager acts as the flag and is cleared in
        // onDestroy.
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            CharSequence title = getString(ResUtils2.stringId("m4399_record_ntf_title_fallback"));
            try {
                // Uses the app label as the title, keeping the fallback string if the label cannot
                // be read.
                title = getPackageManager().getApplicationLabel(getApplicationInfo());
            } catch (Throwable ignored) {
            }

            // nextInt(8999) gives 0 to 8998, so the id falls between 4399 and 13397; the same
            // number names the channel.
            notificationId = 4399 + new Random().nextInt(8999);
            String chanelId = String.valueOf(notificationId);
            // From O the notification is built with a channel; below O it is built without one.
            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new Notification.Builder(this, chanelId);
                NotificationChannel channel = new NotificationChannel(
                        chanelId, title, NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            } else {
                builder = new Notification.Builder(this);
            }
            Notification notification = builder
                    .setSmallIcon(ResUtils2.drawableId("m4399_ope_share_gamebox_icon"))
                    .setContentTitle(title)
                    .setContentText(getString(ResUtils2.stringId("m4399_record_ntf_content")))
                    .build();
            startForeground(notificationId, notification);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (recorder != null) {
            // The path is read first because recorder is cleared right after stopping.
            final String path = recorder.outputPath;

            // Stop current recording.
            recorder.stop();
            recorder = null;
            // A non-null recorder means step 1 succeeded, which also set the projection and the
            // executor.
            mediaProjection.stop();
            mediaProjection = null;
            executor.shutdownNow();

            if (FileUtils.exists(path)) {
                // The stopped recording is stored as one of "my videos" (type 0), with its
                // thumbnail.
                getRecordManager().recordController.generateThumbnail(path, 0);
            }

            if (storageInsufficient) {
                // After 400 ms the floating window's recording ends, and the dialog shows the
                // available bytes, formatted and coloured, on the registry's current activity.
                getRecordManager().postDelayed(() -> {
                    SuspensionManager.getInstance().finishRecord();

                    String free = "<font color='#27c089'>" + getRecordManager().recordController.formatSize(
                            getRecordManager().recordController.getStorageStats().getAvailableBytes()) + "</font>";

                    showStorageDialog(ProviderRegistry.getInstance().getActivity(),
                            getString(ResUtils2.stringId("m4399_record_insufficient_storage_space_content"), free));

                }, 400L);
            }
        }

        if (notificationManager != null) {
            notificationManager.cancel(notificationId);
            notificationManager = null;
        }
        // State 6 is kept; any other state becomes 2 when the service is destroyed.
        if (getRecordManager().state != 6) {
            getRecordManager().state = 2;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, which the system passes when it restarts a sticky service, is ignored.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        int action = intent.getIntExtra(KEY_ACTION, -1);

        switch (action) {
            // 准备录制器
            case 1: {
                boolean starting = startRecording(intent);
                // Created whether or not the recorder started; state moves to 3 only on success.
                executor = new ScheduledThreadPoolExecutor(1);

                if (starting) {
                    getRecordManager().state = 3;
                }
                break;
            }

            // 检查存储空间后开始录制
            case 2:
                StorageChecker checker = new StorageChecker();
                // The check uses the registry's current activity and reports to
                // StartRecordingCallback.
                checker.check(ProviderRegistry.getInstance().getActivity(),
                        getRecordManager().recordController.getStoragePath(),
                        new StartRecordingCallback(this, checker));
                break;

            // 停止录制画面
            case 3:
                try {
                    // Detaching the surface stops frames reaching the recorder, while the virtual
                    // display is kept until step 4 releases it.
                    recorder.virtualDisplay.setSurface(null);
                    recorder.recorder.stop();
                    paused = true;
                    executor.shutdownNow();
                } catch (Exception ex) {
                    // If either call throws, paused stays false, so step 4 takes the full
                    // recorder.stop path.
                    paused = false;
                    ex.printStackTrace();
                }
                break;

            // 释放录制资源并结束服务
            case 4:
                if (recorder != null) {
                    // A paused recorder is already stopped, so only its display and media recorder
                    // are released.
                    if (paused) {
                        recorder.virtualDisplay.release();
                        recorder.recorder.release();
                    } else {
                        recorder.stop();
                    }
                    recorder = null;
                    mediaProjection.stop();
                    mediaProjection = null;
                    executor.shutdownNow();
                }
                // Runs even when no recorder exists, ending the service in either case.
                stopSelf();
                break;
            default:
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
