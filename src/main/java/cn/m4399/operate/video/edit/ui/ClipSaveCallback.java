/*
 * Runs the last step of the clip chain. On success it records the request as the fragment's
 * lastClip, so an equal later request skips clipping. It always forwards the result to the
 * original caller.
 */
package cn.m4399.operate.video.edit.ui;

import cn.m4399.operate.Callback;

import cn.m4399.operate.result.ApiResult;

class ClipSaveCallback implements Callback {
    final ClipSessionCallback session;

    ClipSaveCallback(ClipSessionCallback session) {
        this.session = session;
    }

    @Override
    public void onResult(ApiResult result) {
        if (result.isSuccess()) {
            session.owner.fragment.lastClip = session.owner.request;
        }

        session.owner.callback.onResult(result);
    }
}
