/*
 * Runs the middle step of the clip chain. When session verification succeeds it opens the clip
 * progress dialog with a ClipSaveCallback; otherwise it reports FAILURE to the original callback.
 */
package cn.m4399.operate.video.edit.ui;

import cn.m4399.operate.Callback;

import cn.m4399.operate.result.ApiResult;

class ClipSessionCallback implements Callback {
    final ClipPrepareCallback owner;

    ClipSessionCallback(ClipPrepareCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(ApiResult result) {
        if (result.isSuccess()) {
            owner.fragment.showClipProgress(owner.request, new ClipSaveCallback(this));
        } else {
            owner.callback.onResult(ApiResult.FAILURE);
        }
    }
}
