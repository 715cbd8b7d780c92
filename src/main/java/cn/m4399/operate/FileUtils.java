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

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    /** Whether files can be written in the folder, made when missing. */
    public static boolean isWritable(String dir) {
        File folder = new File(dir);
        return (folder.isDirectory() || folder.mkdirs()) && folder.canWrite();
    }

    public static String join(String dir, String name) {
        return new File(dir, name).getPath();
    }

    /** Whether the folder stands, made when missing. */
    public static boolean ensureDir(String dir) {
        File folder = new File(dir);
        return folder.isDirectory() || folder.mkdirs();
    }

    public static boolean mkdirs(String dir) {
        return new File(dir).mkdirs();
    }

    public static boolean delete(String path) {
        return path != null && new File(path).delete();
    }
}
