/*
 * Stand-in for the SDK's native patch merge library (TaskMerge.applyPatch): a small JNI library,
 * built by build/native.sh, that hands the merge to Debian's xdelta3 command
 * ("xdelta3 -d -f -s old patch new") and returns its exit status (0 when the new file is made).
 */
#include <jni.h>
#include <spawn.h>
#include <sys/wait.h>

extern char **environ;

JNIEXPORT jint JNICALL Java_cn_m4399_operate_main_upgrade_TaskMerge_applyPatch(
        JNIEnv *env, jclass clazz, jstring patch, jstring oldFile, jstring newFile) {
    const char *p = (*env)->GetStringUTFChars(env, patch, NULL);
    const char *o = (*env)->GetStringUTFChars(env, oldFile, NULL);
    const char *n = (*env)->GetStringUTFChars(env, newFile, NULL);
    char *argv[] = {"xdelta3", "-d", "-f", "-s", (char *) o, (char *) p, (char *) n, NULL};
    pid_t pid;
    int status = -1;
    int ret = -1;
    if (posix_spawnp(&pid, "xdelta3", NULL, NULL, argv, environ) == 0
            && waitpid(pid, &status, 0) == pid && WIFEXITED(status)) {
        ret = WEXITSTATUS(status);
    }
    (*env)->ReleaseStringUTFChars(env, patch, p);
    (*env)->ReleaseStringUTFChars(env, oldFile, o);
    (*env)->ReleaseStringUTFChars(env, newFile, n);
    return ret;
}
