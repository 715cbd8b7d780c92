/*
 * Receiver for a request outcome: onResult takes an HttpResult and onError takes a ResultError.
 */
package cn.m4399.operate;

public interface ResultListener {
    void onResult(HttpResult result);

    void onError(ResultError error);
}
