/*
 * Handles each periodic storage result: a failure flags storageInsufficient and stops the service,
 * and a success does nothing.
 */
package cn.m4399.operate.video.record.container;

import cn.m4399.operate.result.ApiResult;

import cn.m4399.operate.Callback;

class StorageCheckListener implements Callback {
    final StorageCheckTask task;

    StorageCheckListener(StorageCheckTask task) {
        this.task = task;
    }

    @Override
    public void onResult(ApiResult result) {
        if (!result.isSuccess()) {
            task.callback.service.storageInsufficient = true;
            task.callback.service.stopSelf();
        }
    }
}
