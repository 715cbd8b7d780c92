/*
 * Receives the storage check result for step 2 of RecordService. When there is space and a
 * prepared recorder, it starts the media recorder, sets state 4 and schedules a StorageCheckTask.
 * A failure at any point ends recording in the floating window through SuspensionManager.
 */
package cn.m4399.operate.video.record.container;

import cn.m4399.operate.result.ApiResult;

import cn.m4399.operate.Callback;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.StorageChecker;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.video.record.sus.SuspensionManager;

import java.util.concurrent.TimeUnit;

class StartRecordingCallback implements Callback {
    /**
     * Kept so that StorageCheckTask can run the same checker again.
     */
    final StorageChecker checker;
    final RecordService service;

    StartRecordingCallback(RecordService service, StorageChecker checker) {
        this.service = service;
        this.checker = checker;
    }

    @Override
    public void onResult(ApiResult result) {
        if (!result.isSuccess()) {
            SuspensionManager.getInstance().finishRecord();
            return;
        }

        // recorder is null if step 1 failed or step 4 has already released it.
        if (service.recorder == null) {
            SuspensionManager.getInstance().finishRecord();
            return;
        }

        try {
            service.recorder.recorder.start();
            service.paused = false;
            service.getRecordManager().state = 4;

            // 周期性检查存储剩余空间，不足时停止服务。
            service.executor.scheduleAtFixedRate(new StorageCheckTask(this), 5L, 10L, TimeUnit.MINUTES);
        } catch (Exception ex) {
            SuspensionManager.getInstance().finishRecord();
            ToastUtils.show(ResUtils2.stringId("m4399_record_msg_error_recording"));
            ex.printStackTrace();
        }
    }
}
