/*
 * Runs the first step of the clip chain after the storage check. On success it asks the fragment's
 * session helper to verify, with a ClipSessionCallback taking the next step. On failure it reports
 * FAILURE straight to the caller's callback without clipping.
 */
package cn.m4399.operate.video.edit.ui;

import cn.m4399.operate.Callback;

import cn.m4399.operate.result.ApiResult;

class ClipPrepareCallback implements Callback {
    final VideoEditFragment fragment;
    final VideoEditFragment.ClipRequest request;
    final Callback callback;

    ClipPrepareCallback(VideoEditFragment fragment, VideoEditFragment.ClipRequest request, Callback callback) {
        this.fragment = fragment;
        this.request = request;
        this.callback = callback;
    }

    @Override
    public void onResult(ApiResult result) {
        if (result.isSuccess()) {
            fragment.sessionHelper.verify(new ClipSessionCallback(this));
        } else {
            callback.onResult(ApiResult.FAILURE);
        }
    }
}
