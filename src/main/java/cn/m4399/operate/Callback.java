package cn.m4399.operate;

import cn.m4399.operate.result.ApiResult;

/**
 * Receives the result of an asynchronous operation.
 */
public interface Callback {
    /**
     * Receives the outcome of an operation.
     */
    void onResult(ApiResult result);
}
