/*
 * Plays the video named by the "VIDEO_URL" argument in a full-screen dialog inside this fragment's
 * host. Fragment pause and resume are forwarded to the dialog. Dismissing the dialog finishes the
 * host and sends a local broadcast with action
 * "VideoActionBroadcastReceiver.ACTION_RECOVER_VIDEO_STATE".
 */
package cn.m4399.operate.extension.index;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.dialog.FullscreenVideoDialog;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.support.app.AbsFragment;

/**
 * 视频播放页面
 */
public class CompatibilityFullscreenVideoFragment extends AbsFragment {

  private String videoUrl;
  private FullscreenVideoDialog videoDialog;

  @Override
  protected int getLayoutId() {
    return ResUtils2.layout("m4399_ope_fullscreen_video_fragment");
  }

  @Override
  protected boolean isReady() {
    Bundle bundle = getArguments();
    if (bundle != null) {
      // A missing key gives an empty URL but still counts as ready; only a null bundle makes the
      // fragment not ready.
      videoUrl = bundle.getString("VIDEO_URL", "");
      return true;
    }
    return false;
  }

  @Override
  protected void initViews() {
    Context context = getContext();
    if (context != null) {
      videoDialog = new FullscreenVideoDialog(context, videoUrl) {
        @Override
        public void dismiss() {
          super.dismiss();
          finishActivity2();

          // Sent through LocalBroadcastManager, so only receivers registered with it in this
          // process get the intent.
          LocalBroadcastManager.getInstance(context).sendBroadcast(
              new Intent("VideoActionBroadcastReceiver.ACTION_RECOVER_VIDEO_STATE"));
        }
      };
    }
    videoDialog.show();
  }

  @Override
  public void onPause() {
    super.onPause();
    // The null checks cover lifecycle calls that arrive while no dialog has been created.
    if (videoDialog != null) {
      videoDialog.pause();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    if (videoDialog != null) {
      videoDialog.resume();
    }
  }
}
