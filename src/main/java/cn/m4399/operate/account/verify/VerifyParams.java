/*
 * Reuses an error-message map as a chainable builder of string parameters. put casts the key and
 * value to String and routes them through putParam.
 */
package cn.m4399.operate.account.verify;

import cn.m4399.operate.result.ErrorMessages;

public class VerifyParams extends ErrorMessages {

    @Override
    public ErrorMessages put(Object key, Object message) {
        return putParam((String) key, (String) message);
    }

    public VerifyParams putParam(String key, String message) {
        super.put(key, message);
        return this;
    }
}
