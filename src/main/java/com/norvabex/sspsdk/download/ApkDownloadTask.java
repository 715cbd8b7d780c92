/*
 * Runs one APK download. start hands doDownload to a worker pool, and doDownload works out the
 * remote size, inserts or updates the record through ApkDownloadDao, then polls a DownloadThread
 * every 200 ms while downloadedLength grows through addDownloadedLength. Callers steer the loop
 * only by writing command (1 run, 2 pause, 3 cancel), which the loop reads on its next pass, while
 * status holds where the task actually is. Listener callbacks are posted to the main pool as
 * runnables. When the byte count reaches the total, onApkDownloaded reads the package name from
 * the file, marks the record done and starts the install; a failed end goes through markFailed,
 * which deletes the file and the record.
 */
package com.norvabex.sspsdk.download;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.norvabex.sspsdk.component.webview.ApkFileUtils;
import com.norvabex.sspsdk.constant.AdEvent;
import com.norvabex.sspsdk.constant.ExtraKey;
import com.norvabex.sspsdk.tracking.AdEventReporter;
import com.norvabex.sspsdk.net.HttpUtils;
import com.norvabex.sspsdk.thread.ThreadManager;
import com.norvabex.sspsdk.util.Logger2;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * apk 下载管理
 **/
class ApkDownloadTask {
    // 下载状态
    private int status = 0;

    // 控制下载状态，方便传递控制指令
    int command = 0;

    /**
     * Current worker; doDownload replaces it when it is missing, or unfinished and failed or
     * stalled, aborting the old one first.
     */
    private DownloadThread downloadThread;

    // 已下载
    private long downloadedLength = 0;

    // 上次统计速度时的已下载长度
    private long lastDownloadedLength = 0;

    // 总共多少数据
    private long totalLength = 0;

    private final Context context;

    private final File downloadDir;

    private final ApkDownloadDao dao;

    // 下载操作锁，保证同时只有一个下载流程在运行
    private final Lock lock = new ReentrantLock();

    /**
     * Copied from the config by initFromConfig and used for record lookups, logs and listener
     * calls.
     */
    String downloadKey;

    // 下载配置
    ApkDownloadConfig config;

    // downloadKey 跟 fileName 对应的文件
    File saveFile;

    DownloadListener2 listener;

    /**
     * downloadDir may be null, which start reports as a failure and initFromConfig treats as
     * having no saved record.
     */
    ApkDownloadTask(Context ctx) {
        this.context = ctx;
        this.downloadDir =  ApkFileUtils.getDownloadDir(ctx);
        dao = ApkDownloadDao.getInstance(ctx);
    }

    /**
     * Whole percent, e.g. 45 of 200 bytes gives 4500 / 200 = 22; it stays 0 until the total is
     * known.
     */
    int getProgress() {

        if (totalLength > 0) {
            return (int) (downloadedLength * 100 / totalLength);
        }

        return 0;
    }

    int getStatus() {
        return status;
    }

    int getCommand() {
        return command;
    }

    /**
     * Sets status 3, turns the command into cancel unless a pause was requested, marks the config
     * 6, resets the byte count, then deletes the partial file and the record and posts the failure
     * callback.
     */
    private void markFailed() {
        this.status = 3;
        if (command != 2) {
            this.command = 3;
        }
        this.config.setStatus(6);
        downloadedLength = 0;
        if (saveFile != null) {
            saveFile.delete();
        }

        dao.deleteByKey(downloadKey);
        if (listener != null && config != null) {
            ThreadManager.getMainPool().execute(new DownloadFailedRunnable(this));
        }
    }

    /**
     * 获得远端文件的大小
     */
    private static long getRemoteFileSize(String url) {
        // Opens a GET with a 5 s timeout and returns a length only for a 2xx response. On older
        // Android it parses the content-length header, where a missing header throws and is
        // caught. Any failure gives 0, and getContentLengthLong gives -1 when the length is
        // unknown; doDownload treats both as unusable.
        try {
            // 获得连接
            HttpURLConnection conn = HttpUtils.openConnection(url, "GET",
                    CONN_TIMEOUT_MILLS, null);

            if (conn != null && conn.getResponseCode() >= HttpURLConnection.HTTP_OK
                    && conn.getResponseCode() < HttpURLConnection.HTTP_MULT_CHOICE) {
                // getContentLengthLong exists only from Android N on, so older versions read the
                // header text.
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                        ? conn.getContentLengthLong() :
                        // 获得文件总大小
                        Long.parseLong(conn.getHeaderField("content-length"));
            }
        } catch (Exception e) {
            Logger2.log("ssp_downloader", "open HttpURLConnection failed.", e);
        }

        return 0;
    }

    /**
     * 暂停下载.
     */
    void pause() {
        // 已下载完成，不再暂停
        if (this.status == 5) {
            return;
        }

        // 设置了暂停命令
        this.command = 2;

        // 获取百分比
        float progress = (int) (((float) downloadedLength / (float) totalLength) * 1000) / 10f;

        // Pause only sets the command; the loop notices it on its next pass, aborts the worker,
        // saves status 2 and returns. The current percent is sent at once, cut to one decimal,
        // e.g. 1234 of 5000 bytes gives 246.8 → 246 → 24.6.
        if (listener != null && config != null) {
            ThreadManager.getMainPool().execute(new ProgressRunnable(this, progress));
        }
    }

    /**
     * 开始下载.
     */
    void start() {

        // A missing directory is reported through the failure callback without changing status or
        // the record; a directory that cannot be created goes through markFailed.
        if (downloadDir == null) {

            if (listener != null && config != null) {
                ThreadManager.getMainPool().execute(new DownloadFailedRunnable(this));
            }
            return;
        }

        if (!downloadDir.exists()) {
            if (!downloadDir.mkdirs()) {
                // 目录没有创建成功，操作失败
                markFailed();
                return;
            }
        }

        // The command is set before the work is queued, so a pause or cancel issued right after
        // start still takes effect when the loop first reads it.
        this.command = 1;
        // tryLock lets only one doDownload run per task at a time; a start while one is running
        // does nothing.
        ThreadManager.getPool().execute(new Runnable() {
            @Override
            public void run() {
                // 检查锁
                if (lock.tryLock()) {
                    try {
                        // 准备下载
                        doDownload(ApkDownloadTask.this);
                    } finally {
                        // 释放锁
                        lock.unlock();
                    }
                } else {
                    String key = downloadKey;
                }
            }
        });
    }

    /**
     * 取消下载，由下载流程轮询时停止，并删除apk信息和下载的apk文件.
     */
    void cancel() {
        // Only records the request; the loop deletes the record and file on its next pass, and if
        // no loop is running nothing else happens.
        this.command = 3;
    }

    /**
     * apk 下载流程.
     */
    static void doDownload(ApkDownloadTask task) {
        // 防止重复调用
        if (task.status == 1) {
            // Status 1 means a loop is already in progress for this task.
            return;
        }

        // A task restored as finished, with its file still present, skips the download and goes
        // straight to install.
        if (task.status == 5 && task.saveFile != null
                && task.saveFile.exists()) {
            // 启动安装任务
            ThreadManager.getMainPool().execute(new InstallRunnable(task));
            return;
        }

        task.status = 1;

        // 文件构造
        task.saveFile = new File(task.downloadDir, task.config.getFileName());

        Logger2.log("ssp_downloader", task.downloadKey,
                ",prepareDownload begin status:",
                task.config.getStatus(),
                ",saveFile.path = " + task.saveFile.getPath());

        // shouldASB chooses the record write after sizing: 1 inserts a new record for a fresh
        // download, 2 updates the record when its file has vanished, and 0 leaves the record alone
        // when resuming with the file present.
        int shouldASB = 0;
        // 远端文件大小是否有效
        boolean sizeAvailable = true;
        // 1、记录状态为初始状态，全新下载
        if (task.config.getStatus() == 0) {
            // 全新下载
            if (task.saveFile.exists()) {
                // 如果文件已存在
                task.saveFile.delete();
            }

            // 已下载长度
            task.downloadedLength = 0;
            // A fresh download always asks the server for the size, and the download event is
            // reported only once that size is positive.
            task.totalLength = getRemoteFileSize(task.config.getDownloadUrl());

            if (task.totalLength <= 0) {
                sizeAvailable = false;
            } else {
                shouldASB = 1;
                HashMap<ExtraKey, Object> extra = new HashMap<>();
                extra.put(ExtraKey.KEY_DOWNLOAD_TYPE, task.config.getRealDownloadType());
                AdEventReporter.getInstance().reportDownloadEvent(
                        task.downloadKey, task.config.getExtraJson(),
                        AdEvent.AD_EVENT_DOWNLOAD, extra);
            }
        } else if (!task.saveFile.exists()) {
            // 下载文件不存在，不是全新下载。重新下载并更新记录
            task.downloadedLength = 0;
            // A size kept from earlier is reused; only a missing one is fetched again.
            if (task.totalLength <= 0) {
                task.totalLength = getRemoteFileSize(task.config.getDownloadUrl());
            }
            if (task.totalLength <= 0) {
                sizeAvailable = false;
            } else {
                shouldASB = 2;
            }
        }

        // When resuming with the file present, totalLength comes from the record read in
        // initFromConfig; if that is 0, prepareFileSize stays 0 and the task fails below.
        long prepareFileSize = 0;
        if (sizeAvailable) {
            // Before any bytes move, the record gets the size and status 1. The sizes are copied
            // into locals so the posted runnable reports these values, not later ones.
            task.config.setFileSize(task.totalLength);
            task.config.setStatus(1);
            if (shouldASB == 1) {
                // 全新下载，创建下载记录
                task.dao.insertConfig(task.config);
            } else if (shouldASB == 2) {
                task.dao.updateConfig(task.config);
            }

            long prepareTotalLength = task.totalLength;
            long prepareDownloadedLength = task.downloadedLength;
            if (task.listener != null && task.config != null) {
                ThreadManager.getMainPool().execute(new DownloadSizeRunnable(task,
                        prepareTotalLength, prepareDownloadedLength));

            }
            prepareFileSize = task.totalLength;
        }

        Logger2.log("ssp_downloader", task.downloadKey,
                ",prepareDownload begin file size:", prepareFileSize,
                ",download size:", task.downloadedLength);

        // Zero means no usable size, which falls through to markFailed at the end.
        if (prepareFileSize > 0) {

            try {
                task.lastDownloadedLength = task.downloadedLength;

                boolean downloadEnd = false;

                int reConn = 0;

                long lastProgressCountTime = System.currentTimeMillis();
                // 如果需要下载，则不会立即返回成功
                downloadEnd = task.downloadedLength < task.totalLength;
                while (downloadEnd) {
                    // Command 1 keeps status 1. On pause, a task that is already paused returns at
                    // once; otherwise the worker is aborted and the record is saved with status 2,
                    // keeping the bytes on disk. On cancel, the worker is aborted and both the
                    // record and the file are removed.
                    if (task.command == 1) {
                        task.status = 1;
                    } else if (task.command == 2) {
                        if (task.status == 2) {
                            // 已经暂停
                            return;
                        }
                        // 停止下载，改状态为暂停，已下载数据会保存
                        if (task.downloadThread != null) {
                            task.downloadThread.abort();
                        }
                        task.status = 2;
                        task.config.setStatus(2);
                        task.dao.updateConfig(task.config);
                        return;
                    } else if (task.command == 3) {
                        // 停止下载，改状态为取消
                        if (task.downloadThread != null) {
                            task.downloadThread.abort();
                        }
                        task.status = 3;
                        // 删除数据库记录
                        task.dao.deleteByKey(task.downloadKey);
                        // 删除临时文件
                        task.saveFile.delete();
                        return;
                    }

                    // 没有下载线程，或线程未结束但已失败或停滞时，重新创建下载线程
                    if (task.downloadThread == null || !task.downloadThread.isFinished()
                            && (task.downloadThread.isFailed()
                            || task.downloadThread.isStalled())) {
                        // Since && binds tighter than ||, a new thread is made when none exists,
                        // or when the current one is unfinished and has failed or stalled. Only
                        // failures count toward the limit: the check is reConn++ > 3, so a failed
                        // thread is replaced four times (counts 0 to 3) and the fifth failure
                        // breaks out to the length check.
                        if (task.downloadThread != null && task.downloadThread.isFailed()) {
                            // 限制失败后的重连次数
                            if (reConn++ > CONTINUE_DOWNLOAD_MAX) {
                                break;
                            }
                        }

                        if (task.downloadThread != null) {
                            task.downloadThread.abort();
                        }

                        // 创建下载线程
                        task.downloadThread = new DownloadThread(
                                task,
                                task.config.getDownloadUrl(),
                                task.saveFile,
                                task.totalLength,
                                task.downloadedLength);

                        // The new thread is handed the current downloadedLength as its starting
                        // count, together with the total and the save file.
                        task.downloadThread.setPriority(Thread.NORM_PRIORITY);
                        task.downloadThread.start();
                    }

                    // Speed is the bytes since the last pass over the elapsed seconds, in KB/s cut
                    // to one decimal, e.g. 51200 bytes in 0.2 s gives 256000 / 1024 = 250.0. The
                    // percent is cut the same way, and notifyProgress posts both only while status
                    // is 1.
                    long downloadToTalSize = task.downloadedLength;
                    float downloadPercent = (int) (((float) downloadToTalSize /
                            (float) task.totalLength) * 1000) / 10f;
                    float avgDownloadSpeed = 0;
                    long useTime = System.currentTimeMillis() - lastProgressCountTime;
                    float useSec = useTime / 1000f;
                    if (useSec > 0) {
                        // 保留一位小数
                        avgDownloadSpeed = (int) (((task.downloadedLength -
                                task.lastDownloadedLength) / useSec / 1024f) * 10f) / 10f;
                    }

                    task.notifyProgress(downloadToTalSize, downloadPercent, avgDownloadSpeed);

                    task.lastDownloadedLength = task.downloadedLength;
                    lastProgressCountTime = System.currentTimeMillis();

                    Thread.sleep(200);

                    // The loop ends only when the worker reports finished or on the break above;
                    // pause and cancel return from inside it.
                    downloadEnd = !task.downloadThread.isFinished();
                }

                // 校验完成
                if (task.downloadedLength == task.totalLength) {
                    // 更新到100%
                    task.notifyProgress(task.downloadedLength, (float) 100.00, 0);

                    // Success needs the counted bytes to equal the total exactly; onApkDownloaded
                    // can still fail the task if the file has no package name.
                    task.status = 5;
                    // apk文件下载成功了，安装
                    task.onApkDownloaded(task.saveFile.getAbsolutePath());
                    long apkLength = task.saveFile.length();
                    return;
                }

                // 下载失败，清理
                Logger2.log("ssp_downloader", task.downloadKey, "file download failed.");
                task.markFailed();
                return;
            } catch (Exception e) {
                // Any exception in the loop, including an interrupted sleep, is logged and then
                // ends in markFailed below.
                Logger2.log("ssp_downloader", task.downloadKey, "file download exception.", e);
            }
        }

        task.markFailed();
    }

    /**
     * 从文件中读取的，已经下载的，加下新下载的部分长度.
     *
     * @param len 新下载的部分
     */
    protected synchronized void addDownloadedLength(long len) {
        // Synchronized so that increments from another thread are not lost.
        this.downloadedLength += len;
    }

    /**
     * Posts only while status is 1, and checks command again on the main thread, so a pause that
     * arrives after posting drops this update.
     */
    private void notifyProgress(long runtimeTotalLength, float downloadPercent, float downloadSpeed) {
        if (listener != null && config != null && status == 1) {
            ThreadManager.getMainPool().execute(new Runnable() {
                @Override
                public void run() {
                    if (command != 2) {
                        listener.onProgress(downloadKey, runtimeTotalLength, downloadPercent,
                                downloadSpeed);
                    }
                }
            });
        }
    }

    /**
     * Restores state from a saved record with the same key or package name. No record, or no
     * download directory, means a fresh start with config status 0. If the record's file still
     * exists, the file length becomes downloadedLength, and the record's size becomes totalLength.
     * The record's url, status, name, size and download type then overwrite the caller's config,
     * which is written back. A record whose file is gone is deleted, and the task starts fresh.
     */
    void initFromConfig(@NonNull ApkDownloadConfig config,
                        @NonNull DownloadListener2 listener) {

        this.config = config;
        this.downloadKey = config.getDownloadKey();
        this.listener = listener;

        ApkDownloadConfig oldConfig = dao.findByKey(this.downloadKey);
        if (oldConfig == null || downloadDir == null) {

            this.config.setStatus(0);
            return;
        }

        if (oldConfig != null) {
            // 记录对应的文件

            saveFile = new File(downloadDir, oldConfig.getFileName());

            if (saveFile.exists()) {
                // 已下载长度就是文件大小
                downloadedLength = saveFile.length();
                // 总长度从记录中读取
                totalLength = oldConfig.getFileSize();
                // Only a finished record sets the task status; any other saved status leaves the
                // task at 0, so doDownload takes the resume path instead of returning.
                if (oldConfig.getStatus() == 5) {
                    // 仅特殊处理此状态
                    status = 5;
                }
                long downloadTotalSize = this.totalLength;
                long downloadedSize = this.downloadedLength;
                if (this.listener != null && this.config != null) {
                    ThreadManager.getMainPool().execute(new DownloadSizeRunnable(this,
                            downloadTotalSize, downloadedSize));
                }
                this.config.setDownloadUrl(oldConfig.getDownloadUrl());
                this.config.setStatus(oldConfig.getStatus());
                this.config.setFileName(oldConfig.getFileName());
                this.config.setFileSize(oldConfig.getFileSize());
                this.config.setDownloadLength(oldConfig.getDownloadLength());
                this.config.setRealDownloadType(oldConfig.getRealDownloadType());
                dao.updateConfig(this.config);
                return;
            } else {
                // 保存文件丢失，删除记录
                dao.deleteByKey(this.downloadKey);
            }
        }

        this.config.setStatus(0);
    }

    /**
     * 安装apk.
     *
     * @param filePath apk文件路径
     */
    private void onApkDownloaded(String filePath) {

        // The file counts as valid only if PackageManager can read a package name from it;
        // otherwise markFailed deletes it.
        Context context = this.context;
        String pkgName = null;
        try {
            PackageManager pkgMgr = context.getPackageManager();
            PackageInfo packageInfo = pkgMgr.getPackageArchiveInfo(filePath,
                    PackageManager.GET_ACTIVITIES);
            if (packageInfo != null) {
                pkgName = packageInfo.packageName;
            }
        } catch (Exception e) {
            Logger2.log("ssp_downloader", "getApkFileInfo: ", e);
        }

        // 如果校验出来包名，认为下载内容是个有包名的安装文件
        if (!TextUtils.isEmpty(pkgName)) {
            // The downloaded event is reported only while the config is not yet at 5, and it
            // carries the real package name when that differs from the expected apkName.
            if (config.getStatus() != 5) {
                HashMap<ExtraKey, Object> extra = new HashMap<>(8);
                if (!TextUtils.equals(pkgName, config.getApkName())) {
                    extra.put(ExtraKey.KEY_REAL_APK_NAME, pkgName);
                }
                extra.put(ExtraKey.KEY_DOWNLOAD_TYPE, config.getRealDownloadType());
                AdEventReporter.getInstance().reportDownloadEvent(
                        this.downloadKey, config.getExtraJson(),
                        AdEvent.AD_EVENT_DOWNLOADED, extra);
            }

            // The record takes status 5 and the package name read from the file, so findByKey can
            // later match it by that name too.
            config.setStatus(5);
            config.setApkName(pkgName);
            dao.updateConfig(config);

            // 调用安装逻辑
            ThreadManager.getMainPool().execute(new DownloadCompleteRunnable(this, filePath));

            ApkFileUtils.install(filePath);
        } else {
            // 下载失败
            markFailed();
        }
    }

    private static final int CONN_TIMEOUT_MILLS = 5 * 1000;

    // 下载线程失败后的重连次数上限
    private static final int CONTINUE_DOWNLOAD_MAX = 3;
}
