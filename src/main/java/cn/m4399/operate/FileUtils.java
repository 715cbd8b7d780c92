package cn.m4399.operate;

import java.io.File;

/** File helpers of the SDK. */
public abstract class FileUtils {

    /** Creates the folders above the file when they are missing. */
    public static boolean ensureParentDir(File file) {
        File parent = file.getParentFile();
        return parent == null || parent.isDirectory() || parent.mkdirs();
    }

    public static boolean exists(File file) {
        return file != null && file.exists();
    }
}
