/*
 * Stand-in for the ffmpeg native library behind cn.m4399.operate.ffmpeg.Ffmpeg (JNI). Each command
 * is handed on to Debian's ffmpeg as its arguments, in a process of its own: exec starts it and
 * answers its id (the process id), waitFor answers its exit code, cancel ends it. The output, when
 * given, is the file that ffmpeg's log goes to.
 */
#include <jni.h>
#include <fcntl.h>
#include <signal.h>
#include <spawn.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>

extern char **environ;

JNIEXPORT jint JNICALL Java_cn_m4399_operate_ffmpeg_Ffmpeg_exec(JNIEnv *env, jclass cls, jobjectArray command, jstring output) {
    jsize n = (*env)->GetArrayLength(env, command);
    char **argv = calloc(n + 3, sizeof(char *));
    argv[0] = strdup("ffmpeg");
    argv[1] = strdup("-nostdin");
    for (jsize i = 0; i < n; i++) {
        jstring arg = (jstring) (*env)->GetObjectArrayElement(env, command, i);
        const char *text = (*env)->GetStringUTFChars(env, arg, NULL);
        argv[i + 2] = strdup(text);
        (*env)->ReleaseStringUTFChars(env, arg, text);
    }
    const char *log = output == NULL ? "/dev/null" : (*env)->GetStringUTFChars(env, output, NULL);
    posix_spawn_file_actions_t actions;
    posix_spawn_file_actions_init(&actions);
    posix_spawn_file_actions_addopen(&actions, 0, "/dev/null", O_RDONLY, 0);
    posix_spawn_file_actions_addopen(&actions, 1, log, O_WRONLY | O_CREAT | O_TRUNC, 0644);
    posix_spawn_file_actions_adddup2(&actions, 1, 2);
    pid_t pid;
    int failed = posix_spawnp(&pid, "ffmpeg", &actions, NULL, argv, environ);
    posix_spawn_file_actions_destroy(&actions);
    if (output != NULL) {
        (*env)->ReleaseStringUTFChars(env, output, log);
    }
    for (jsize i = 0; i < n + 2; i++) {
        free(argv[i]);
    }
    free(argv);
    return failed ? -1 : (jint) pid;
}

JNIEXPORT jint JNICALL Java_cn_m4399_operate_ffmpeg_Ffmpeg_waitFor(JNIEnv *env, jclass cls, jint ffi) {
    int status;
    if (waitpid((pid_t) ffi, &status, 0) < 0) {
        return -1;
    }
    return WIFEXITED(status) ? WEXITSTATUS(status) : 128 + WTERMSIG(status);
}

JNIEXPORT jint JNICALL Java_cn_m4399_operate_ffmpeg_Ffmpeg_cmd(JNIEnv *env, jclass cls, jobjectArray command, jstring output) {
    jint ffi = Java_cn_m4399_operate_ffmpeg_Ffmpeg_exec(env, cls, command, output);
    return ffi > 0 ? Java_cn_m4399_operate_ffmpeg_Ffmpeg_waitFor(env, cls, ffi) : -1;
}

JNIEXPORT void JNICALL Java_cn_m4399_operate_ffmpeg_Ffmpeg_cancel(JNIEnv *env, jclass cls, jint ffi) {
    kill((pid_t) ffi, SIGTERM);
}
