package cn.m4399.operate.account.onekey.cu;

import cn.m4399.operate.AuthParams;
import cn.m4399.operate.Callback;
import cn.m4399.operate.ClickItems;

/**
 * Supplies the login page with its callback and UI settings through the one-key context.
 */
public abstract class CuLoginParams implements AuthParams {
    abstract Callback getCallback();

    abstract ClickItems getUiConfig();
}
