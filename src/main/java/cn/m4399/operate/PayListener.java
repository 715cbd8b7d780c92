package cn.m4399.operate;

import cn.m4399.operate.provider.OperateCode;

/**
 * A callback interface that all classes must implement to receive pay events.
 */
public interface PayListener extends OperateCode {

    /**
     * The callback function which developers must implemented.
     *
     * @param state the status code of payment, see {@link
     *     cn.m4399.operate.provider.OperateCode} for details.
     * @param message the message the callback carried, if any.
     */
    void onResult(int state, String message);
}
