/*
 * Declares static native entry points, kept by @Keep, that take a command array with an optional
 * output path, or an int handle, and return int results from native code.
 */
package cn.m4399.operate.ffmpeg;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * FFmpeg 的原生执行控制接口。
 */
public class Ffmpeg {
    @Deprecated
    @Keep
    public native static int cmd(@NonNull String[] command, @Nullable String output);

    @Keep
    public native static int exec(@NonNull String[] command, @Nullable String output);

    @Keep
    public native static int waitFor(int ffi);

    @Keep
    public native static void cancel(int ffi);
}
