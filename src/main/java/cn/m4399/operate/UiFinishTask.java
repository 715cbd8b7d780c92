/*
 * Closes a DownloadCheckTask's progress dialog, then starts the apk download with its resolved
 * args and force flag.
 */
package cn.m4399.operate;

class UiFinishTask implements Runnable {
    final DownloadCheckTask outer;

    UiFinishTask(DownloadCheckTask downloadCheckTask) {
        this.outer = downloadCheckTask;
    }

    @Override
    public void run() {
        this.outer.dialog.dismiss();
        ActionLauncher.downloadApk(this.outer.activity, this.outer.args, this.outer.force);
    }
}
