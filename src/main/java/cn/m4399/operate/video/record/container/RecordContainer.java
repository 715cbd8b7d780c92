/*
 * Singleton that drives a recording session through an integer state field. It starts and stops
 * RecordService with numbered actions and posts follow-up work on the main looper. A session goes:
 * checkCanStart as a gate, checkLoginAndProceed into the record menu, and startSuspendedRecord,
 * which shows the permission dialog and registers an application-wide lifecycle callback.
 * startRecording then runs when the host activity resumes in state 3. When a recording ends,
 * processRecordedVideo reads the file's duration and reports it, then trims the file to the
 * selected length or just makes a thumbnail.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.AndroidVersion;
import cn.m4399.operate.Callback;
import cn.m4399.operate.FileUtils;
import cn.m4399.operate.LifecycleAdapter;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.Stats;
import cn.m4399.operate.StorageChecker;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.VideoClipper;
import faceauth.FaceAuthFlow;
import cn.m4399.operate.result.ApiResult;
import cn.m4399.operate.provider.ProviderRegistry;
import videoshare.SharePublishDialog;
import videoshare.VideoCache;
import cn.m4399.operate.video.record.sus.SuspensionManager;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordContainer {
    // A new recording may only start while this is -1 or 6.
    /*package*/ int state = -1;
    /**
     * Supplies output paths, the video directory and thumbnail generation for every step below;
     * RecordMenus also reads unpublished models from it.
     */
    public final VideoCache recordController = new VideoCache();

    /*package*/ boolean needDynamicLoad;

    /**
     * All delayed work below runs on the main thread through this handler, so state changes inside
     * those runnables happen on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Created eagerly, so every caller of getInstance shares one state, one lifecycle callback and
     * one VideoCache.
     */
    private static final RecordContainer sInstance = new RecordContainer();

    private LifecycleAdapter lifecycleCallback;

    private RecordContainer() {
    }

    public static RecordContainer getInstance() {
        return sInstance;
    }

    /**
     * Shows the suspension with dynamic loading on, then sends action 1 followed by action 2 to
     * RecordService. The same intent is reused, with the extra overwritten in between, so two
     * separate start requests reach the service in that order.
     */
    public void startSuspension(final Activity activity) {
        SuspensionManager.getInstance().show(true);

        Intent intent = new Intent(activity, RecordService.class);
        intent.putExtra("RecordService.KEY_ACTION", 1);
        RecordService.startServiceCompat(activity, intent);
        intent.putExtra("RecordService.KEY_ACTION", 2);
        RecordService.startServiceCompat(activity, intent);
    }

    /*package*/
    final void startRecording(final Activity activity) {
        // The 10 ms delay moves the suspension and the service start out of the resume callback
        // that calls this, onto a later main-loop pass.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                SuspensionManager.getInstance().show(needDynamicLoad);

                Intent intent = new Intent(activity, RecordService.class);
                intent.putExtra("RecordService.KEY_ACTION", 2);
                RecordService.startServiceCompat(activity, intent);
            }
        }, 10);
    }

    /*package*/
    final void restartRecordService(final Activity activity) {
        // Only sessions that went through dynamic load restart the service, with action 4; the
        // plain recording path leaves it alone.
        if (needDynamicLoad) {
            Intent intent = new Intent(activity, RecordService.class);
            intent.putExtra("RecordService.KEY_ACTION", 4);
            RecordService.startServiceCompat(activity, intent);
        }
    }

    /**
     * Does its work only in state 4, but the suspension's finishRecord runs in every state.
     */
    public void onSuspendStop(Activity activity) {
        if (state == 4) {
            // With dynamic load, the video is processed first (state becomes 5 and action 3 is
            // sent), and the service restart follows 200 ms later. Without it, the service is
            // simply stopped and the file is kept. Both paths show the saved toast.
            if (needDynamicLoad) {
                processRecordedVideo(activity, recordController.getOutputPath(false));

                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        restartRecordService(activity);
                    }
                }, 200);
            } else {
                stopRecording(activity, false);
            }
            ToastUtils.show(ResUtils2.stringId("m4399_record_suspension_interrupt_save"));
        }

        SuspensionManager.getInstance().finishRecord();
    }

    public void stopRecording(Activity activity, boolean interrupt) {
        // interrupt deletes the current output file first, even when state is not 4 and nothing
        // else happens.
        if (interrupt) {
            FileUtils.delete(recordController.getOutputPath(false));
        }
        if (state == 4) {
            // Unregistering and nulling the callback lets the next startSuspendedRecord register a
            // fresh one. The service is stopped only in state 4.
            if (lifecycleCallback != null) {
                activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallback);
                lifecycleCallback = null;
            }
            activity.stopService(new Intent(activity, RecordService.class));
        }
    }

    public void processRecordedVideo(Activity activity, final String outputPath) {
        // State 5 makes the lifecycle callback restart the service on pause, and lets
        // startSuspendedRecord proceed without prepare.
        state = 5;

        Intent intent = new Intent(activity, RecordService.class);
        intent.putExtra("RecordService.KEY_ACTION", 3);
        RecordService.startServiceCompat(activity, intent);

        postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 100 ms after action 3 is sent. The duration in milliseconds comes from the
                // file's metadata. Any failure, including a missing or unparsable value, counts as
                // 0 and ends the work with no report, clip or thumbnail.
                long interval;
                try {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(outputPath);
                    String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    retriever.release();
                    interval = Long.parseLong(time);
                } catch (Exception e) {
                    e.printStackTrace();
                    interval = 0;
                }
                if (interval <= 0) {
                    return;
                }

                JSONObject message = new JSONObject();
                try {
                    message.put("duration", String.valueOf(interval));
                    Stats.report(74, String.valueOf(message));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Example: a 30 s setting gives 30000 ms. A 45000 ms file is clipped to its last
                // 30000 ms, starting at 15000 ms. A 20000 ms file is kept whole and thumbnailed
                // with argument 0.
                long expectingDuration = RecordSettings.getSelectedDuration() * 1000L;
                if (interval > expectingDuration) {
                    startClip(outputPath, interval - expectingDuration, expectingDuration);
                } else {
                    recordController.generateThumbnail(outputPath, 0);
                }
                try {
                    // The same message object is reused. Its duration is overwritten with the
                    // length actually kept, capped at the selected duration, before the second
                    // report.
                    message.put("duration", interval > expectingDuration ? String.valueOf(expectingDuration) : String.valueOf(interval));
                    Stats.report(75, String.valueOf(message));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, 100);
    }

    public void playVideo(Activity activity, String outputPath, Callback callback) {
        SharePublishDialog.showShareDialog(activity, outputPath, callback);
    }

    private void startClip(final String path, final long startTime, final long duration) {
        // The clip's output path is created now, and the clip runs a second later. Only on success
        // is the source file deleted and a thumbnail made for the new file, with argument 2. On
        // failure both files stay and no thumbnail is made.
        final String outputPath = recordController.createVideoPath();

        postDelayed(new Runnable() {
            @Override
            public void run() {
                VideoClipper.clip(path, startTime, duration, outputPath, new Callback() {
                    @Override
                    public void onResult(ApiResult result) {
                        if (result.isSuccess()) {
                            FileUtils.delete(path);
                            recordController.generateThumbnail(outputPath, 2);
                        }
                    }
                });
            }
        }, 1000);
    }

    public void postDelayed(Runnable runnable, long millis) {
        mainHandler.postDelayed(runnable, millis);
    }

    public void startSuspendedRecord(Activity activity, boolean needDynamicLoad, boolean prepare) {
        // Returns at once below API 21.
        if (!isSupported()) {
            return;
        }

        // prepare forces state 2. Without it, only a session already in state 2 or 5 goes on. The
        // dialog is shown each time, but the lifecycle callback is registered at most once until
        // stopRecording clears it.
        if (prepare) {
            this.state = 2;
        }
        if (this.state == 2 || this.state == 5) {
            this.needDynamicLoad = needDynamicLoad;

            new PermissionDialog().show(activity);

            if (lifecycleCallback == null) {
                registerLifecycle(activity);
            }
        }
    }

    private void registerLifecycle(final Activity activity) {
        lifecycleCallback = new LifecycleAdapter() {
            // Guards against starting a second verify flow while one is pending; it is reset when
            // that flow's callback arrives.
            boolean loading;

            @Override
            public void onActivityPaused(Activity activity) {
                // Pausing any activity in state 5 restarts the service and finishes the
                // suspension. Pausing in state 4 ends the recording through onSuspendStop.
                if (state == 5) {
                    restartRecordService(activity);
                    SuspensionManager.getInstance().finishRecord();
                }
                if (state == 4) {
                    onSuspendStop(activity);
                }
            }

            @Override
            public void onActivityResumed(Activity resumed) {
                // Resume recording once the host activity is back in front.
                if (state == 3 && resumed.equals(activity)) {
                    // Only the activity captured at registration, resumed while in state 3,
                    // triggers recording; resumes of other activities are ignored.
                    if (needDynamicLoad) {
                        if (!loading) {
                            loading = true;
                            new FaceAuthFlow(activity).verify(new Callback() {
                                @Override
                                public void onResult(ApiResult result) {
                                    loading = false;

                                    // On success recording starts. On failure the menu is
                                    // reopened, the output file deleted and a toast shown. State
                                    // is reset to 2 so the session can be started again.
                                    if (result.isSuccess()) {
                                        startRecording(activity);
                                    } else {
                                        RecordMenus.enterRecordMenu(activity);

                                        FileUtils.delete(recordController.getOutputPath(false));
                                        ToastUtils.show(ResUtils2.stringId("m4399_record_container_sus_dynamic_load_failure"));

                                        state = 2;
                                    }
                                }
                            });
                        }
                    } else {
                        startRecording(activity);
                    }
                }
            }
        };
        // Registered on the Application, so it receives callbacks for every activity of the app
        // until stopRecording unregisters it.
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallback);
    }

    public boolean isSupported() {
        // Recording needs API 21 or higher; below that, startSuspendedRecord does nothing.
        return AndroidVersion.sdkInt >= 21;
    }

    public void onRecordFailed(String outputPath) {
        // A failed recording still gets a thumbnail for its path, with argument 1.
        recordController.generateThumbnail(outputPath, 1);
    }

    public boolean checkCanStart() {
        String message;
        Activity activity = ProviderRegistry.getInstance().getActivity();
        // The activity check runs first, so its message wins when both checks fail. The state
        // check refuses any value other than -1 or 6.
        if (activity != ProviderRegistry.getInstance().getPayProvider().getActivity()) {
            message = "m4399_record_msg_current_not_support";
        } else if (state != -1
                && state != 6) {
            message = "m4399_record_msg_already_started";
        } else {
            return true;
        }
        // Each refusal shows a toast before returning false; success shows nothing.
        ToastUtils.show(ResUtils2.stringId(message));
        return false;
    }

    public void markFinished() {
        // State 6 lets checkCanStart accept a new session again.
        state = 6;
    }

    public void checkLoginAndProceed(Activity activity) {
        // The storage check runs against the directory that ensureVideoDir returns. The menu opens
        // only on success; otherwise nothing further happens here.
        new StorageChecker().check(activity, recordController.ensureVideoDir(), new Callback() {
            @Override
            public void onResult(ApiResult result) {
                if (result.isSuccess()) {
                    RecordMenus.enterRecordMenu(activity);
                }
            }
        });
    }

    public synchronized int getState() {
        return state;
    }
}
