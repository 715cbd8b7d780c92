/*
 * Cancels a running clip: a tap marks the progress dialog as cancelled, so its failure toast is
 * skipped, and then asks the FfmpegTask to stop.
 */
package cn.m4399.operate.video.edit.ui;

import android.view.View;

import cn.m4399.operate.FfmpegTask;

class CancelClickListener implements View.OnClickListener {
    final ClipProgressDialog dialog;
    final FfmpegTask task;

    CancelClickListener(ClipProgressDialog dialog, FfmpegTask task) {
        this.dialog = dialog;
        this.task = task;
    }

    @Override
    public void onClick(View view) {
        dialog.cancelled = true;
        task.cancel();
    }
}
