package com.norvabex.sspsdk.download;

import com.norvabex.sspsdk.net.HttpUtils;
import com.norvabex.sspsdk.util.Logger2;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.Collections;

/**
 * Fetches the rest of a file (from the bytes already on disk, by a Range request) and adds what
 * it writes to the task. It finishes at the end of the body; an error or an abort fails it; no
 * byte for 10 s stalls it.
 */
class DownloadThread extends Thread {
    private static final long STALL_MILLIS = 10000;
    private final ApkDownloadTask task;
    private final String url;
    private final File file;
    private final long total;
    private final long done;
    private volatile boolean aborted;
    private volatile boolean finished;
    private volatile boolean failed;
    private volatile long lastRead = System.currentTimeMillis();

    DownloadThread(ApkDownloadTask task, String url, File file, long total, long done) {
        this.task = task;
        this.url = url;
        this.file = file;
        this.total = total;
        this.done = done;
    }

    @Override
    public void run() {
        try {
            HttpURLConnection conn = HttpUtils.openConnection(url, "GET", 10000,
                    done > 0 ? Collections.singletonMap("Range", "bytes=" + done + "-") : null);
            int code = conn.getResponseCode();
            // Any status but 200 or 206 fails the thread through the catch.
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                throw new java.io.IOException("HTTP " + code);
            }
            RandomAccessFile out = new RandomAccessFile(file, "rw");
            // a server that ignores the range sends the whole file again
            long offset = code == HttpURLConnection.HTTP_PARTIAL ? done : 0;
            // On a full 200 body the bytes counted earlier are taken back off the task, since
            // writing restarts at 0.
            if (offset == 0 && done > 0) {
                task.addDownloadedLength(-done);
            }
            out.seek(offset);
            InputStream in = conn.getInputStream();
            byte[] buf = new byte[8192];
            int n;
            // Stops at total even if the server sends more; a read of 0 or -1 ends the body.
            while (!aborted && offset < total && (n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                offset += n;
                lastRead = System.currentTimeMillis();
                task.addDownloadedLength(n);
            }
            out.close();
            in.close();
            conn.disconnect();
            // An abort counts as failed, not finished, though the bytes already written stay in
            // the file.
            if (aborted) {
                failed = true;
            } else {
                finished = true;
            }
        } catch (Exception e) {
            Logger2.log("ssp_downloader", url, e);
            failed = true;
        }
    }

    void abort() {
        aborted = true;
    }

    boolean isFinished() {
        return finished;
    }

    boolean isFailed() {
        return failed;
    }

    boolean isStalled() {
        // Only a running thread can stall; for example, no byte for 10001 ms reports true.
        return !finished && !failed && System.currentTimeMillis() - lastRead > STALL_MILLIS;
    }
}
