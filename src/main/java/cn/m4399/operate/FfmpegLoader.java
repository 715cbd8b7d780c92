/*
 * Makes the ffmpeg native library available to the process. It asks the server which library file
 * fits this device's ABI and downloads it into app storage when the stored copy is not that file.
 * Once the file's md5 checks out, it records path and md5 in Prefs, loads the file with
 * System.load and reports to the callback. The request callback hands the blocking download to a
 * thread pool, and the load step is posted back to the main thread. When no valid file exists, the
 * user gets a Retry/Close dialog, and Retry sends the request again; a static flag lets later
 * loaders report success at once.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import cn.m4399.operate.support.component.progress.ProgressBarDialog;
import cn.m4399.operate.result.ApiResult;
import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.app.MessageDialog;
import net.Request;

import org.json.JSONObject;

/**
 * Loads the ffmpeg so lib after verifying the local file by its md5.
 */
public class FfmpegLoader {
    /**
     * Static, so it is shared across instances: once any loader has loaded the library in this
     * process, later start calls report success without a request.
     */
    private static final AtomicBoolean loaded = new AtomicBoolean(false);
    /**
     * Maps the device's ABI name to the type code sent to the server; an ABI that is not listed
     * makes the load fail as unsupported.
     */
    private static final Map<String, String> abiCodes = new LinkedHashMap<>();
    /**
     * Dialog updates and the load step are posted here so that they run on the main thread,
     * whichever thread the download finishes on.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Activity activity;
    private final SoStorage storage = new SoStorage();
    private final Callback callback;
    /**
     * Makes start act only on its first call per instance; later calls do nothing, even after a
     * failure, and retries go through downloadAbiSo directly.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);
    // If failure, requires user to choose, Retry or Cancel.
    private MessageDialog failureDialog;
    // If running, the user won't be able to operate on the screen.
    private ProgressBarDialog progressDialog;

    static {
        abiCodes.put("armeabi", "1");
        abiCodes.put("armeabi-v7a", "2");
        abiCodes.put("arm64-v8a", "3");
        abiCodes.put("x86", "4");
    }

    public FfmpegLoader(Activity activity, Callback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void start() {
        if (started.compareAndSet(false, true)) {
            if (isLoaded()) {
                onLoadSuccess();
            } else {
                downloadAbiSo();
            }
        }
    }

    private boolean isLoaded() {
        return loaded.get();
    }

    private void markLoaded(String path) {
        loaded.set(true);
    }

    private String getAbiCode(String abi) {
        if (abiCodes.containsKey(abi)) {
            return abiCodes.get(abi);
        }
        return null;
    }

    private void downloadAbiSo() {
        // Build.CPU_ABI gives the primary ABI only, and its name picks the code from abiCodes.
        String abi = Build.CPU_ABI;
        String code = getAbiCode(abi);
        if (code == null) {
            reportFailure(ResUtils2.getString(ResUtils2.stringId("m4399_ope_video_edit_not_support_abi")));
            return;
        }

        Map<String, String> params = ProviderRegistry.getInstance().getSdkInfo();
        params.put("state", ProviderRegistry.getInstance().getUserModel().state);
        params.put("gamekey", DeviceInfo.getInstance().getConfig().getGameKey());
        params.put("type", code);
        // The md5 of the stored library is sent along with the ABI code.
        params.put("md5", storage.getMd5());
        // The parameters are signed against the request URL, and the signed map replaces params
        // before sending.
        params = SignUtils.sign("https://m.gameapi.example/openapiv2/abiLoad-get.html", params, "YOUR_SIGN_KEY");
        Request.get().url("https://m.gameapi.example/openapiv2/abiLoad-get.html").setBodyParams(params).enqueueAs(
            SoLoadTask.class, new Callback() {
                @Override
                public void onResult(final ApiResult result) {
                    // The download blocks, so it runs off the main thread; loading goes on on the
                    // main thread.
                    AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                        @Override
                        public void run() {
                            // A failed request or download goes straight to the load step, which
                            // can still use a valid copy stored earlier.
                            if (result.isSuccess()) {
                                SoLoadTask task = (SoLoadTask) result.getData();
                                if (runSoLoadTask(task)) {
                                    Logger2.debugf("ffmpeg so ready: %s", task.md5);
                                }
                            }
                            // Posted whatever the outcome, so every request ends either in a load
                            // or in the retry dialog.
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    loadOrDownload();
                                }
                            });
                        }
                    });
                }
            });
    }

    /**
     * Downloads the library the server names, unless the stored one is it, and stores its path,
     * address, md5 and time once the file's md5 is the server's.
     */
    private boolean runSoLoadTask(SoLoadTask task) {
        try {
            // If the server names the md5 already stored and the stored file still matches it, the
            // download is skipped.
            if (task.md5.equals(storage.getMd5()) && isLocalSoValid()) {
                return true;
            }
            // The file is named by its md5 under files/ffmpeg, so a different library gets a new
            // file, while the same md5 is downloaded over the old one.
            File file = new File(AppContext.getContext().getFilesDir(), "ffmpeg/" + task.md5 + ".so");
            FileUtils.ensureParentDir(file);
            HttpURLConnection connection = (HttpURLConnection) new URL(task.url).openConnection();
            // -1 when the server sends no length, and then no progress is posted.
            int total = connection.getContentLength();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (total > 0) {
                        // Percent done: for example, 4096 of 8192 bytes gives 4096 * 100 / 8192 =
                        // 50. done is a long, so the product does not overflow for large files.
                        postProgress((int) (done * 100 / total));
                    }
                }
            } finally {
                connection.disconnect();
            }
            // A file whose md5 differs from the server's is deleted and storage keeps its earlier
            // entry, so loadOrDownload then decides from the old file.
            if (!Md5Utils2.verifyFileMd5(file.getPath(), task.md5)) {
                Logger2.debugf("ffmpeg so md5 mismatch: %s", task.url);
                FileUtils.delete(file.getPath());
                return false;
            }
            // Storage is written only after the md5 check passes, so a failed download never
            // replaces the recorded path.
            storage.setPath(file.getPath());
            storage.setDownloadUrl(task.url);
            storage.setMd5(task.md5);
            storage.setUpgradeTime(System.currentTimeMillis());
            return true;
        } catch (Throwable e) {
            Logger2.error(e);
            return false;
        }
    }

    private void postProgress(final int progress) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Locks the same monitor as the synchronized dialog methods, so progressDialog
                // cannot be swapped during an update; once dismissProgressDialog has nulled it,
                // updates are dropped.
                synchronized (FfmpegLoader.this) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.setProgress(progress);
                    }
                }
            }
        });
    }

    /**
     * Loads the local so file if it is valid, otherwise asks the user to retry.
     */
    private void loadOrDownload() {
        // Success here needs a stored path and md5 whose file hashes to that md5.
        if (isLocalSoValid()) {
            loadLocalSo();
        } else {
            // Retry reports SUCCESS and starts a new request; any other result ends in
            // onLoadFailure.
            showFailureDialog(new Callback() {
                @Override
                public void onResult(ApiResult result) {
                    if (result.isSuccess()) {
                        downloadAbiSo();
                    } else {
                        onLoadFailure();
                    }
                }
            });
        }
    }

    private boolean isLocalSoValid() {
        return verifyLocalSo(storage.getPath(), storage.getMd5());
    }

    private boolean verifyLocalSo(String path, String md5) {
        // An empty path or md5 fails without touching the file system.
        if (!StringUtils.allNotEmpty(path) || !StringUtils.allNotEmpty(md5)) {
            return false;
        }

        return Md5Utils2.verifyFileMd5(path, md5);
    }

    private void loadLocalSo() {
        String path = storage.getPath();
        String md5 = storage.getMd5();
        if (Logger2.isEnabled()) {
            Logger2.debugf("load local so: %s %s", path, md5);
        }
        // The file is verified again right before loading; one that fails here is deleted and its
        // storage entries cleared before the failure is reported.
        if (!verifyLocalSo(path, md5)) {
            if (Logger2.isEnabled()) {
                Logger2.debug("local so file corruption");
            }
            // We can't verify the so file, so regard it as corruption, and remove it.
            clearLocalSo();
            onLoadFailure();
            return;
        }

        if (loadLibrary(path)) {
            onLoadSuccess();
        } else {
            onLoadFailure();
        }
    }

    private boolean loadLibrary(String path) {
        try {
            // System.load needs an absolute path, and the stored path comes from getFilesDir, so
            // it is one. Any Throwable, such as an UnsatisfiedLinkError, gives false without
            // setting the loaded flag.
            System.load(path);
            markLoaded(path);
            return true;
        } catch (Throwable e) {
            Logger2.error(e);
            return false;
        }
    }

    private void clearLocalSo() {
        String path = storage.getPath();
        if (StringUtils.allNotEmpty(path)) {
            FileUtils.delete(path);
        }

        // Reset so that isLocalSoValid fails until a new download is recorded.
        storage.setPath("");
        storage.setDownloadUrl("");
        storage.setMd5("");
        storage.setUpgradeTime(0);
    }

    private void onLoadSuccess() {
        if (Logger2.isEnabled()) {
            Logger2.debug("ffmpeg dynamic load success");
        }
        callback.onResult(ApiResult.SUCCESS);
    }

    private void onLoadFailure() {
        reportFailure("failure");
    }

    private void reportFailure(String message) {
        if (Logger2.isEnabled()) {
            Logger2.debugf("ffmpeg dynamic load failure: %s", message);
        }
        // Every failure reaches the callback with success false and the message; the
        // unsupported-ABI case passes a localized string.
        callback.onResult(new ApiResult(3, false, message));
    }

    /**
     * Shows a retry dialog when failure occurs.
     */
    private synchronized void showFailureDialog(final Callback callback) {
        // Only one failure dialog exists at a time: a call while one is open returns without
        // calling its callback.
        if (failureDialog != null) {
            return;
        }

        if (AppUtils.isActivityAlive(activity)) {
            BaseDialog.BaseDialogBuilder builder = new BaseDialog.BaseDialogBuilder().setWidthRes(
                ResUtils2.dimenId("m4399_dialog_width_304"))
                .setTitleRes(ResUtils2.stringId("m4399_ope_video_edit_upgrade_library_failure_title"))
                .setCancelable(false).setPositiveButtonRes(ResUtils2.stringId("m4399_action_retry"),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            callback.onResult(ApiResult.SUCCESS);
                        }
                    }).setNegativeButtonRes(ResUtils2.stringId("m4399_action_close"),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Just fail the request.
                            callback.onResult(ApiResult.CANCELLED);
                        }
                    });
            failureDialog =
                new MessageDialog(activity, builder, ResUtils2.stringId("m4399_ope_video_edit_upgrade_library_failure_message"));
            failureDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Cleared on either button so a later failure can show a new dialog, and the
                    // progress dialog is shown again if one was created.
                    failureDialog = null;
                    showProgressDialog();
                }
            });
            failureDialog.show();
        } else {
            Logger2.error("activity no valid");
            // Without a live activity no dialog can be shown, so the request is cancelled at once.
            callback.onResult(ApiResult.CANCELLED);
        }
    }

    private synchronized void showProgressDialog() {
        if (progressDialog != null) {
            progressDialog.show();
        }
    }

    /**
     * Shows the so upgrade progress dialog.
     */
    public synchronized void showUpgradeProgress() {
        if (progressDialog != null) {
            return;
        }

        if (AppUtils.isActivityAlive(activity)) {
            BaseDialog.BaseDialogBuilder builder = new BaseDialog.BaseDialogBuilder().setLayoutRes(
                ResUtils2.layoutId("m4399_ope_ffmpeg_upgrade_progress_dialog"))
                .setWidthRes(ResUtils2.dimenId("m4399_dialog_width_304"))
                .setThemeRes(ResUtils2.styleId("m4399.Theme.Dialog.Base"))
                .setCancelable(false)
                .setTitleRes(ResUtils2.stringId("m4399_ope_loading"));
            progressDialog = new ProgressBarDialog(activity, builder) {
                @Override
                protected void initData() {
                    super.initData();
                    // The bar runs from 0 to 100, matching the percent values postProgress sends.
                    setMax(100);
                    setProgress(0);
                }
            };

            // While the failure dialog is open the progress dialog waits, and that dialog's
            // dismiss listener shows it.
            if (failureDialog == null) {
                progressDialog.show();
            }
        } else {
            Logger2.error("activity no valid");
        }
    }

    public synchronized void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Nulling lets showUpgradeProgress build a new dialog and makes later progress posts
            // do nothing.
            progressDialog = null;
        }
    }

    /** The server's answer: where the library for this ABI is, and its md5. */
    private static class SoLoadTask implements JsonParsable {
        String url;
        String md5;

        @Override
        public boolean isSuccess(int status, JSONObject json) {
            // Success needs code 200 and a result object in the response; parse then reads url and
            // md5 with optString, which gives empty strings for missing keys.
            return json.optInt("code") == 200 && json.optJSONObject("result") != null;
        }

        @Override
        public void parse(JSONObject json) {
            url = json.optString("url");
            md5 = json.optString("md5");
        }
    }

    /**
     * Remembers the downloaded ffmpeg so path and md5.
     */
    private static class SoStorage {
        /**
         * Each value lives in Prefs under its own fixed key, so every loader instance reads the
         * same stored library entry.
         */
        public String getMd5() {
            return Prefs.getString("ffmpeg_so_md5", "");
        }

        public void setMd5(String md5) {
            Prefs.putString("ffmpeg_so_md5", md5);
        }

        public String getPath() {
            return Prefs.getString("ffmpeg_so_path", "");
        }

        public void setPath(String path) {
            Prefs.putString("ffmpeg_so_path", path);
        }

        public void setUpgradeTime(long time) {
            Prefs.putString("ffmpeg_so_upgrade_time", String.valueOf(time));
        }

        public void setDownloadUrl(String url) {
            Prefs.putString("ffmpeg_so_download_url", url);
        }
    }
}
