/*
 * Shows a caller's view full screen by starting OperateActivity with FullscreenVideoFragment,
 * which puts the view in a FullscreenDialog. The launch passes no arguments, so show stores the
 * view, lifecycle hook and callback in the static pending field for the fragment to read. The
 * fragment's instance initializer records itself as activeFragment, and show does nothing while
 * one is recorded. onDestroy clears both static fields. The back key and the dialog's back button
 * report CANCELLED to the callback.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import cn.m4399.operate.result.ApiResult;
import app.dialog.FullscreenDialog;
import cn.m4399.operate.Callback;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.WebViewLifecycleHook;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsFragment;

public abstract class FullscreenVideo {

  private static PendingVideo pending;
  private static FullscreenVideoFragment activeFragment;

  public static void show(Activity activity, final WebViewLifecycleHook source, final View view,
                           final Callback callback) {
    if (activeFragment == null) {
      pending = new PendingVideo(source, view, callback);

      AbsActivity.newLauncher(activity, OperateActivity.class)
          .setEntryFragment(FullscreenVideoFragment.class)
          .start();
    }
  }

  public static void dismissActive() {
    if (activeFragment != null) {
      activeFragment.dismiss();
    }
  }

  public static class FullscreenVideoFragment extends AbsFragment {

    private FullscreenDialog dialog;

    {
      // Runs at construction, before onCreate, so dismissActive can reach the fragment as soon as
      // it exists.
      activeFragment = this;
    }

    @Override
    public void dismiss() {
      // Nulling the dialog makes a repeated dismiss only finish the host, without dismissing the
      // dialog a second time.
      if (dialog != null) {
        dialog.dismiss();
        dialog = null;
      }

      finishActivity2();
    }

    @Override
    protected int getLayoutId() {
      return ResUtils2.layout("m4399_ope_fullscreen_video_fragment");
    }

    @Override
    protected void initViews() {
      showDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      if (pending != null) {
        // track here and untrack in onDestroy bracket the host activity's lifetime for the source
        // hook.
        pending.source.track(getHostActivity());
      }
    }

    @Override
    public void onDestroy() {
      super.onDestroy();

      if (pending != null) {
        pending.source.untrack(getHostActivity());
      }
      // Cleared after untracking so the next show starts fresh.
      pending = null;
      activeFragment = null;
    }

    @Override
    public boolean interceptBackPress() {
      if (pending != null) {
        // Reports CANCELLED and returns true. The fragment does not dismiss itself here.
        pending.callback.onResult(ApiResult.CANCELLED);
      }

      return true;
    }

    public void showDialog() {
      dialog = new FullscreenDialog(getHostActivity()) {

        @Override
        protected void addContent(FrameLayout root) {
          if (pending != null) {
            // The caller's own view object is added to the dialog root.
            root.addView(pending.view);
          }
        }

        @Override
        protected void onBackClicked() {
          if (pending != null) {
            pending.callback.onResult(ApiResult.CANCELLED);
          }
        }
      };

      dialog.show();
    }
  }

  private static class PendingVideo {

    final WebViewLifecycleHook source;
    final View view;
    final Callback callback;


    public PendingVideo(WebViewLifecycleHook source, View view, Callback callback) {
      this.source = source;
      this.view = view;
      this.callback = callback;
    }
  }
}
