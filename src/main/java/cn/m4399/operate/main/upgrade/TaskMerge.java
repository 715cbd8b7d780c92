/*
 * Builds an upgraded APK in the background by applying an xdelta3 patch to the installed package
 * through a native call, then launches the installer. The params are the old package path and the
 * patch path, and the output is the patch path with ".patch" removed. An optional listener gets
 * duration stage 4 before the merge and stage 5 after a success. On failure it gets an event with
 * the error code and message, and any output file is deleted.
 */
package cn.m4399.operate.main.upgrade;

import android.os.AsyncTask;

import androidx.annotation.Keep;

import cn.m4399.operate.AppUtils2;
import cn.m4399.operate.EventListener2;
import cn.m4399.operate.FileUtils;
import cn.m4399.operate.Logger2;
import cn.m4399.operate.ResUtils2;

import java.io.File;

import cn.m4399.operate.result.ApiResult;

class TaskMerge extends AsyncTask<String, Void, ApiResult> {
    private String outputPath;
    /**
     * Set by the caller before execute; when null, only a log line marks completion.
     */
    EventListener2 listener;

    static {
        // The native merge (xdelta3); nothing else loads it.
        System.loadLibrary("xdelta3patch");
    }

    @Keep
    public static native int applyPatch(final String patch, final String oldFile, final String newfile);

    @Override
    protected void onPreExecute() {
        if (listener != null) {
            listener.onDurations(4);
        }
    }

    @Override
    protected ApiResult doInBackground(String... params) {
        // params[0] is the installed package and params[1] the patch; fewer than two params
        // throws.
        final String originalPkg = params[0];
        final String patchFile = params[1];

        if (!(FileUtils.exists(patchFile)
                && FileUtils.exists(originalPkg))) {
            return new ApiResult(1, false,
                    ResUtils2.stringId("m4399_ope_upd_error_file_access"));
        }
        // For example, /dl/game.patch gives /dl/game.
        outputPath = patchFile.replace(".patch", "");

        // Merge package with the merge-tool.
        FileUtils.delete(outputPath);
        // Any stale output was deleted just above, so creation starts a fresh file.
        if (!FileUtils.create(outputPath)) {
            return new ApiResult(1, false,
                    ResUtils2.stringId("m4399_ope_upd_error_merge_io"));
        }
        FileUtils.prepare(outputPath);

        Logger2.log("%s, %s, %s", patchFile, originalPkg, outputPath);

        // Argument order is patch, old file, then new file.
        int result = applyPatch(patchFile, originalPkg, outputPath);
        if (result == 0) {
            return ApiResult.SUCCESS;
        }
        // Code 2 marks a native merge failure, code 1 a file problem, and code 3 below an
        // installer launch failure.
        return new ApiResult(2, false,
                ResUtils2.stringId("m4399_ope_upd_error_merge_xdelta3"));
    }

    @Override
    protected void onPostExecute(ApiResult result) {
        if (listener != null) {
            if (result.isSuccess()) {
                listener.onDurations(5);
                // An installer launch failure is reported as event 3, and the merged file is kept.
                if (!AppUtils2.installApk(new File(outputPath))) {
                    listener.onEvent(3,
                            ResUtils2.getString(ResUtils2.stringId("m4399_ope_upd_error_launch_apk_installer")), null);
                }
            } else {
                listener.onEvent(result.getCode(), result.getMessage(), null);

                // Remove the merged output.
                if (outputPath != null) {
                    FileUtils.delete(outputPath);
                }
            }
        } else {
            Logger2.info("Patch merge finished, bug progress listener is null");
        }
    }
}
