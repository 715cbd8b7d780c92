/*
 * Handles download requests from a WebView and turns them into toasts or actions based on download
 * status. Tasks are cached by URL in a static map. A completion receiver, registered on the
 * application context, refreshes each cached task's status and file path from DownloadManager.
 * showStatus reads the status from the cached task and then installs the file, restarts the
 * download, or reports progress.
 */
package cn.m4399.operate;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.webkit.DownloadListener;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class DownloadHelper implements DownloadListener {

    /**
     * Keyed by download URL, with insertion order kept; the completion receiver walks this map on
     * every completion broadcast.
     */
    static final Map<String, DownloadTask> tasks = new LinkedHashMap<>();

    /**
     * On a cache miss this returns a fresh task that is not put into the map, so its status is
     * whatever a new DownloadTask starts with.
     */
    public static DownloadTask getTask(String url) {
        DownloadTask task = DownloadHelper.tasks.get(url);
        if (task != null) {
            return task;
        }
        return new DownloadTask(url);
    }

    /**
     * Behaves like getTask, but a fresh task also gets the given path through setPkgName; a cached
     * task keeps its own values and the path is ignored.
     */
    public static DownloadTask getOrCreateTask(String url, String filePath) {
        DownloadTask task = DownloadHelper.tasks.get(url);
        if (task != null) {
            return task;
        }

        task = new DownloadTask(url);
        task.setPkgName(filePath);
        return task;
    }

    /**
     * Register broadcast receiver for download complete actions of the download manager
     *
     * @param context any valid context
     */
    public static void registerCompletionReceiver(Context context) {
        // The application context keeps the receiver alive past the caller's activity. Each call
        // registers another receiver, so each completion is handled once per call.
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        context.getApplicationContext().registerReceiver(new DownloadCompleteReceiver(), filter);
    }

    protected void showStatus(DownloadTask candidate) {
        int message;
        // The status comes from the cached task for the URL, while the file path and start() used
        // below belong to the candidate passed in.
        int status = DownloadHelper.getTask(candidate.url).getStatus();
        switch (status) {
            case 0:
                // installed already
                message = ResUtils2.getStringId("m4399_download_toast_install_already");
                break;
            case DownloadManager.STATUS_RUNNING:
                message = ResUtils2.getStringId("m4399_download_toast_running");
                break;
            case DownloadManager.STATUS_SUCCESSFUL:
                // The candidate's own filePath is checked here, not the path the receiver stored
                // on the cached task.
                if (new File(candidate.filePath).exists()) {
                    // If the install cannot be started, the toast asks the user to open the file
                    // instead.
                    message = AppUtils2.installApkFromPath(candidate.filePath) ?
                            ResUtils2.getStringId("m4399_download_toast_success") :
                            ResUtils2.getStringId("m4399_download_toast_open_file");
                } else {
                    // The downloaded file is gone, download it again.
                    ToastUtils.show(ResUtils2.getStringId("m4399_download_toast_pending"));
                    candidate.start();
                    return;
                }
                break;
            // Pending, paused, failed and any other status start a new download and show the
            // pending toast.
            default:
                candidate.start();
                message = ResUtils2.getStringId("m4399_download_toast_pending");
                break;
        }

        ToastUtils.show(message);
    }

    /**
     * Show the download status of the given url.
     *
     * @param urlApk url of apk downloading from
     */
    public void showStatusByUrl(String urlApk) {
        // The task is built from the URL alone, so a successful download is checked against
        // whatever file path a new task carries.
        showStatus(new DownloadTask(urlApk));
    }

    public void showStatusByUrlAndPath(String url, String path) {
        DownloadTask task = new DownloadTask(url);
        task.setPkgName(path);
        showStatus(task);
    }


    /**
     * Download started.
     */
    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                String mimetype, long contentLength) {
        // User agent, content disposition, MIME type and length are ignored; only the URL decides
        // what happens.
        showStatusByUrl(url);
    }

    /**
     * Broadcasts do not say which cached task finished, so every cached task is queried again by
     * its request id.
     */
    private static class DownloadCompleteReceiver extends BroadcastReceiver {

        /**
         * On download complete, update status and file path of the cached tasks.
         *
         * @param context Valid context
         * @param intent  Data and extras for download complete action
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            DownloadManager dlManager =
                    (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            // query completed tasks and update their status into cache
            for (Map.Entry<String, DownloadTask> entry : DownloadHelper.tasks.entrySet()) {
                DownloadTask task = entry.getValue();

                DownloadManager.Query query = new DownloadManager.Query();
                // Each query is filtered to a single request id, so the cursor holds at most that
                // one download's row.
                query.setFilterById(task.requestId);
                Cursor c = dlManager.query(query);
                if (c.moveToFirst()) {
                    task.status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    String path;
                    // Above Android M the local URI column is parsed into a path; older releases
                    // read the deprecated local filename column directly.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                        String uri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        path = null == uri ? null : Uri.parse(uri).getPath();
                    } else {
                        //noinspection deprecation
                        path = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                    }
                    if (path != null) {
                        task.filePath = path;
                        // For example "/sdcard/Download/game.apk" gives "game.apk"; a path with no
                        // '/' gives index 0 and keeps the whole path.
                        task.fileName = path.substring(path.lastIndexOf('/') + 1);
                    }
                    Logger2.info("Receive download completed: %s", task);
                }
                // The cursor is closed on each pass whether or not it held a row.
                c.close();
            }
        }
    }
}
