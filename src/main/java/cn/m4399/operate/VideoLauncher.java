package cn.m4399.operate;

import android.app.Activity;

/** Opens a stored video in the trim editor; the cut goes to a new file in dir. */
public abstract class VideoLauncher {
    public static void launch(Activity activity, String mp4, String dir) {
        // The clip is named by the current time in milliseconds.
        ShareHelper.share(activity, mp4, FileUtils.join(dir, System.currentTimeMillis() + ".mp4"));
    }
}
