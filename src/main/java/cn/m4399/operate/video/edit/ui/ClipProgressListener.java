/*
 * Receives task events for a ClipProgressDialog and scales progress onto its bar. On the final
 * result it fills the bar, dismisses the dialog, and shows a failure toast unless the user
 * cancelled. It then reports the clip duration on success and forwards SUCCESS or FAILURE to the
 * dialog's callback.
 */
package cn.m4399.operate.video.edit.ui;

import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.TaskCallback;
import cn.m4399.operate.ToastUtils;

import cn.m4399.operate.result.ApiResult;

class ClipProgressListener implements TaskCallback {
    final ClipProgressDialog dialog;

    ClipProgressListener(ClipProgressDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onFinish() {
        dialog.setProgress(0);
    }

    @Override
    public void onProgress(float progress) {
        // Progress is a fraction; with max 10000, 0.25 gives 2500.
        dialog.setProgress((int) (dialog.getMax() * progress));
    }

    @Override
    public void onResult(boolean success, String msg) {
        dialog.setProgress(dialog.getMax());
        dialog.dismiss();

        if (!dialog.cancelled && !success) {
            ToastUtils.show(ResUtils2.getString("m4399_ope_video_clip_failed"));
        }

        if (success) {
            dialog.fragment.reportDuration(dialog.request.durationMs);
        }
        dialog.callback.onResult(success ? ApiResult.SUCCESS : ApiResult.FAILURE);
    }
}
