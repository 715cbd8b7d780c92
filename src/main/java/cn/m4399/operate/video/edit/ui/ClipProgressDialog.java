/*
 * A progress dialog that starts the clip itself when its data is initialised. It hands task events
 * to a ClipProgressListener and wires its cancel button to a CancelClickListener for the same
 * task.
 */
package cn.m4399.operate.video.edit.ui;

import android.app.Activity;

import cn.m4399.operate.Callback;
import cn.m4399.operate.FfmpegTask;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.component.progress.ProgressBarDialog;

class ClipProgressDialog extends ProgressBarDialog {
    final VideoEditFragment fragment;
    final VideoEditFragment.ClipRequest request;
    final Callback callback;

    /**
     * Set by the cancel button and read when the task ends, so that a user cancel is not shown as
     * a failed clip.
     */
    boolean cancelled = false;

    ClipProgressDialog(VideoEditFragment fragment, Activity activity, BaseDialog.BaseDialogBuilder builder, VideoEditFragment.ClipRequest request, Callback callback) {
        super(activity, builder);
        this.fragment = fragment;
        this.request = request;
        this.callback = callback;
    }

    @Override
    protected void initData() {
        super.initData();
        // A scale of 10000 keeps fractional progress fine-grained: 0.4567 becomes 4567.
        setMax(10000);
        setProgress(0);
        FfmpegTask task = fragment.clipManager.clip(request.sourcePath, request.startMs, request.durationMs,
                request.targetPath, new ClipProgressListener(this));

        setClickListenerById(ResUtils2.viewId("m4399_ope_id_btn_cancel"), new CancelClickListener(this, task));
    }
}
