/*
 * Manages recorded videos on disk and their rows in a SQLite table. It hands out MP4 paths named
 * by the current millisecond under op_video in the app's external files directory, and wraps
 * VideoDatabase behind a static lock. generateThumbnail starts a background ThumbnailTask, which
 * reads the video's duration, grabs an early frame, writes it as a JPEG next to the MP4 and then
 * inserts the row. Many public methods are alternate names that forward to the same few
 * operations.
 */
package videoshare;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.StatFs;
import android.text.format.Formatter;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.FileUtils;
import cn.m4399.operate.Logger2;
import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.video.record.container.RecordSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * A cache based on SQLite database. Supports CRUD on table.
 *
 */
public class VideoCache {
    /**
     * Static, so all instances share it; the find, insert, delete and query calls hold it while
     * they reach the database.
     */
    private static final Object lock = new Object();

    private final String videoDir;
    private final VideoDatabase database;
    /**
     * Path of the last file created by getOutputPath(true); null until then.
     */
    private String currentPath;

    public VideoCache() {
        videoDir =
                FileUtils.join(AppContext.getContext().getExternalFilesDir(null).getAbsolutePath(), "op_video");

        database = new VideoDatabase("OpVideo.db", "op_video");
    }

    public String newVideoPath() {
        // Only builds the name; no directory or file is created.
        return FileUtils.join(videoDir, System.currentTimeMillis() + ".mp4");
    }

    /**
     * Rounds to whole seconds, then splits them into hours, minutes and seconds. Example: 3725400
     * ms rounds to 3725 s, giving 1:02:05; 65000 ms gives 01:05, since there are no hours.
     */
    public String formatDuration(long durationMs) {
        long second = Math.round(durationMs / 1000.0f);
        long s = second % 60;
        long m = second % 3600 / 60;
        long h = second / 3600;

        if (h <= 0) {
            return String.format(Locale.CHINA, "%02d:%02d", m, s);
        }
        return String.format(Locale.CHINA, "%d:%02d:%02d", h, m, s);
    }

    /**
     * With true, creates the directory and an empty file and returns its path, or null if either
     * step fails; with false, returns the last remembered path without touching the disk.
     */
    public String getOutputPath(boolean createEmptyFile) {
        if (createEmptyFile) {
            boolean created = FileUtils.ensureDir(videoDir);
            if (created) {
                currentPath = FileUtils.join(videoDir, System.currentTimeMillis() + ".mp4");
                try {
                    created = new File(currentPath).createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (created) {
                    Logger2.debug("use video file: %s", currentPath);
                    return currentPath;
                }
            }
            return null;
        }
        return currentPath;
    }

    public VideoModel findByPath(String mp4) {
        synchronized (lock) {
            return database.findByPath(mp4);
        }
    }

    /**
     * Returns at once. The work runs on the shared thread pool, so tasks for different files can
     * overlap, and published becomes the row's type, with 2 handled specially by ThumbnailTask.
     */
    public void generateThumbnail(String mp4, int published) {
        new ThumbnailTask()
                .executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR, new String[] {mp4, String.valueOf(published)});
    }

    void insertModel(VideoModel model) {
        synchronized (lock) {
            database.insertModel(model);
        }
    }

    /**
     * The files are deleted first, outside the lock; the row is then removed by its key.
     */
    public void deleteModel(VideoModel model, boolean deleteFiles) {
        if (deleteFiles) {
            FileUtils.delete(model.mp4Path);
            FileUtils.delete(model.thumbnail);
        }
        synchronized (lock) {
            database.deleteByKey(model.key);
        }
    }

    public void touchByPath(String mp4) {
        synchronized (database) {
            database.touchByPath(mp4);
        }
    }

    public boolean videoFileExists(VideoModel model) {
        File file = new File(model.mp4Path);
        return file.exists();
    }

    public VideoModel[] getPublishedModels() {
        synchronized (lock) {
            return database.queryByType(1);
        }
    }

    /**
     * queryAll sorts by createdAt descending, so index 0 is the newest row; an empty table gives
     * null.
     */
    public VideoModel getLatestModel() {
        VideoModel[] all;
        synchronized (lock) {
            all = database.queryAll();
        }
        return all.length > 0 ? all[0] : null;
    }

    public VideoModel[] getUnpublishedModels() {
        synchronized (lock) {
            return database.queryByType(0);
        }
    }

    public String ensureVideoDir() {
        FileUtils.mkdirs(videoDir);
        return videoDir;
    }

    // The names the recording and list callers use.
    public String createVideoPath() {
        return newVideoPath();
    }

    public String getStoragePath() {
        return ensureVideoDir();
    }

    public String getSaveDirectory() {
        return ensureVideoDir();
    }

    public String createOutputPath(boolean createEmptyFile) {
        return getOutputPath(createEmptyFile);
    }

    public String getRecordInfo(boolean createEmptyFile) {
        return getOutputPath(createEmptyFile);
    }

    public String getRecordedPath(boolean createEmptyFile) {
        return getOutputPath(createEmptyFile);
    }

    /** A new path for the cut of a recording. */
    public String getClipPath() {
        return newVideoPath();
    }

    public VideoModel findRecord(String mp4) {
        return findByPath(mp4);
    }

    public VideoModel getVideo(String mp4) {
        return findByPath(mp4);
    }

    public boolean contains(VideoModel model) {
        return videoFileExists(model);
    }

    public void delete(VideoModel model, boolean deleteFiles) {
        deleteModel(model, deleteFiles);
    }

    /** Drafts: the rows of type 1. */
    public VideoModel[] getDrafts() {
        return getPublishedModels();
    }

    /** My videos: the rows of type 0. */
    public VideoModel[] getMyVideos() {
        return getUnpublishedModels();
    }

    /** Free space where the videos are kept. */
    public StatFs getStorageStats() {
        // StatFs reads the file system that holds videoDir, so its figures describe the place
        // where recordings are written.
        return new StatFs(ensureVideoDir());
    }

    public String formatSize(long bytes) {
        return Formatter.formatFileSize(AppContext.getContext(), bytes);
    }

    private class ThumbnailTask extends AsyncTask<String, Integer, Void> {
        /**
         * The thumbnail sits beside the MP4, so 123.mp4 becomes 123-thumbnail.jpg. With no bitmap
         * the row stores an empty thumbnail path, and the row is inserted even when writing the
         * JPEG fails.
         */
        private void saveResult(String mp4, long duration, int published, Bitmap bitmap) {
            String sThumb = "";
            if (bitmap != null) {
                try {
                    sThumb = mp4.replace(".mp4", "-thumbnail.jpg");
                    File thumb = new File(sThumb);
                    FileOutputStream fos = new FileOutputStream(thumb);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                    fos.close();
                    Logger2.debug("write thumbnail %s success", sThumb);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // The row's owner is the current user's uid from ProviderRegistry.
            insertModel(
                    new VideoModel(
                            mp4,
                            sThumb,
                            duration,
                            published,
                            ProviderRegistry.getInstance().getUserModel().uid));
        }

        private Void extractThumbnail(String... strings) {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                String video = strings[0];
                mmr.setDataSource(video);

                // A value of 2 takes the duration from the recording settings, in seconds times
                // 1000, instead of from the file, and stores the row with type 0.
                int published = Integer.parseInt(strings[1]);
                long duration;
                if (published == 2) {
                    duration = 1000L * RecordSettings.getSelectedDuration();
                    published = 0;
                } else {
                    // A file without duration metadata makes parseLong fail; the catch below then
                    // skips the insert.
                    duration =
                            Long.parseLong(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                }

                // A zero or negative duration inserts no row.
                if (duration > 0) {
                    Bitmap bitmap = null;
                    int maxAttempts = 5;
                    // Tries frames at 0, 0.5, 1, 1.5 and 2 seconds (times are in microseconds) and
                    // keeps the first that decodes; if all five fail, the row is still saved
                    // without a thumbnail.
                    for (int n = 0; n < maxAttempts; n++) {
                        bitmap =
                                mmr.getFrameAtTime(500000 * n, MediaMetadataRetriever.OPTION_CLOSEST);
                        if (bitmap != null) {
                            break;
                        }
                    }
                    saveResult(video, duration, published, bitmap);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    // Frees the native retriever on every path.
                    mmr.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected Void doInBackground(String... strings) {
            return extractThumbnail(strings);
        }
    }
}
