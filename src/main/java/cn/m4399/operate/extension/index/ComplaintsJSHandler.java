/*
 * Passes a page's complaint-submitted signal from JavaScript to a native listener set through
 * setListener.
 */
package cn.m4399.operate.extension.index;

import android.annotation.SuppressLint;
import android.webkit.JavascriptInterface;

import androidx.annotation.Keep;

/**
 * 投诉反馈 JavaScript 接口
 */
@Keep
public class ComplaintsJSHandler {

  private CommitListener mListener;

  @JavascriptInterface
  @SuppressLint("DefaultLocale")
  public void onCommitSuccess() {
    // Called on the WebView's JavaScript thread, so onCommit may run off the main thread.
    mListener.onCommit();
  }

  public void setListener(CommitListener listener) {
    this.mListener = listener;
  }

  /**
   * 投诉反馈的监听者
   */
  public interface CommitListener {

    // 投诉提交成功时回调
    void onCommit();
  }
}
