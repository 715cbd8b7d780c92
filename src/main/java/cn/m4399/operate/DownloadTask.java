/*
 * Tracks one download by URL. The constructor derives the file name and target path. start() hands
 * the URL to the system DownloadManager when the download directory is writable, or to an external
 * viewer otherwise, then records the task in DownloadHelper.tasks under its URL. getStatus()
 * reports a status derived from package installation and file presence, not from the stored field
 * alone.
 */
package cn.m4399.operate;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

public class DownloadTask {

  /**
   * Id returned by DownloadManager.enqueue, or -1 when the URL went to a viewer instead.
   */
  long requestId;
  final String url;
  String fileName;
  String filePath;
  String pkgName;
  // 0: installed, 1: not downloaded, 2: download started, 8: download finished
  int status = 1;

  DownloadTask(String dURL) {
    url = dURL;
    fileName = dURL.substring(dURL.lastIndexOf('/') + 1);
    filePath = AppContext.getSettings().getDownloadDir() + File.separator + fileName;
  }

  private static long openInBrowser(String dURL) {
    Intent browserViewer = new Intent(Intent.ACTION_VIEW, Uri.parse(dURL));
    browserViewer.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    // NEW_TASK lets startActivity run from a context that is not an Activity.
    browserViewer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    AppContext.getContext().startActivity(browserViewer);
    return -1;
  }

  private static long enqueueDownload(String dURL, String name) {
    DownloadManager dm = (DownloadManager) AppContext.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(dURL));
    request.setDestinationInExternalFilesDir(AppContext.getContext(),
        File.separator + AppContext.getSettings().downloadDirName + File.separator, name);
    request.setDescription(ResUtils2.getString(ResUtils2.findString("m4399_download_message_download_dir")));
    request.addRequestHeader("User-Agent", net.RequestHeaders.buildUserAgent());
    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
    request.setAllowedNetworkTypes(
        DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
    request.setVisibleInDownloadsUi(true);

    // A null DownloadManager, or any exception from enqueue, falls back to the viewer, which
    // returns -1.
    try {
      if (dm != null) {
        return dm.enqueue(request);
      }

      Logger2.info("DownloadManager invalid, use system intent instead");
      return openInBrowser(dURL);
    } catch (Exception e) {
      e.printStackTrace();
    }
    Logger2.info("Downloading by DownloadManager failed, use system intent instead");
    return openInBrowser(dURL);
  }

  public void start() {
    requestId = FileUtils.isWritable(AppContext.getSettings().getDownloadDir()) ?
        enqueueDownload(url, fileName) : openInBrowser(url);
    // Set to 2 on both paths, even when only a viewer was opened.
    status = 2;
    DownloadHelper.tasks.put(url, this);
    Logger2.log("Download start: %s, %s, %s", url, requestId, fileName);
  }

  public String getFilePath() {
    return filePath;
  }

  public void setPkgName(String pkg) {
    this.pkgName = pkg;
  }

  /**
   * An installed package wins with 0. A stored 8 drops to 1 once the file at filePath is gone.
   * Other stored values pass through unchanged.
   */
  public int getStatus() {
    if (!TextUtils.isEmpty(pkgName) && AppUtils2.isPackageInstalled(pkgName)) {
      return 0;
    }

    if (status == 8) {
      if (filePath != null && new File(filePath).exists()) {
        return 8;
      } else {
        return 1;
      }
    }
    return status;
  }

  public String getUrl() {
    return url;
  }

  @Override
  public String toString() {
    return "UrlProjection{" +
        "url='" + url + '\'' +
        ", requestId=" + requestId +
        ", filepath='" + filePath + '\'' +
        ", pkgName='" + pkgName + '\'' +
        ", status=" + status +
        '}';
  }
}
