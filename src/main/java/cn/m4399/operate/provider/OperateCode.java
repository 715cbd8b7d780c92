/*
 * Result codes passed to listeners, grouped by number range: generic results 0 to 6 plus -1 for an
 * unknown phone-binding failure, login 16 to 26, actions 31 to 37, payment 41, 42 and 49, and
 * authentication 50 to 57.
 */
package cn.m4399.operate.provider;

import androidx.annotation.Keep;

@Keep
public interface OperateCode {
    int SUCCESS = 0;
    int CANCELLED = 1;
    int PROCESSING = 2;
    int FAILED = 3;
    int TIMEOUT = 4;
    int ABORTED = 5;
    int BIND_PHONE_FAILED_UNKNOWN = -1;
    int BIND_PHONE_NOT_LOGIN = 6;
    int LOGIN_SUCCESS = 16;
    int LOGIN_SUCCESS_ALREADY_LOGIN = 20;
    int LOGIN_FAILED_SDK_NOT_INIT = 21;
    int LOGIN_FAILED_ONE_KEY = 22;
    int LOGIN_FAILED_INVALID_URL = 23;
    int LOGIN_FAILED_DENY_AGREEMENT = 24;
    int LOGIN_FAILED_ERROR_UNKNOWN = 25;
    int LOGIN_FAILED_ONE_KEY_REQUEST_ERROR = 26;
    int LOGIN_USER_CANCELLED = 18;
    int AUTH_PASSED = 50;
    int AUTH_PENDING = 51;
    int AUTH_DENY = 52;
    int AUTH_SKIP = 53;
    int AUTH_AUDITING = 54;
    /**
     * PhoneAuthDialog's starting code, so a page closed without a result reports this.
     */
    int AUTH_CANCEL = 55;
    int AUTH_ABORT = 56;
    int AUTH_ERROR = 57;
    int PAY_FAILED_SDK_NOT_INIT = 49;
    int PAY_BZ_SUCCESS = 41;
    int PAY_ON_CLOUD = 42;
    int ACTION_USE_APP = 31;
    int ACTION_USE_INNER_LINK = 32;
    int ACTION_USE_OUTER_LINK = 33;
    int ACTION_USE_DOWNLOAD = 34;
    int ACTION_USE_POPUP = 35;
    int ACTION_USE_TOAST = 36;
    int ACTION_NO_SUCH_PROTOCOL = 37;
}
