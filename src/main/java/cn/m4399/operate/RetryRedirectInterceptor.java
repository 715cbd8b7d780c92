/*
 * Request interceptor that wraps the next interceptor with redirect following and retries. proceed
 * rejects an invalid request with error 200025; otherwise it passes the request to next with a
 * listener. That listener calls proceed again on a redirect result, on a pending redirect URL from
 * RedirectPolicy, or on an error while request.canRetry() allows it. Any other result or error
 * goes to the caller's callback. With no next set, proceed does nothing and the callback is never
 * called.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import net.Request;

public class RetryRedirectInterceptor implements ResultCallback {
    private final RedirectPolicy redirectPolicy = new RedirectPolicy();
    private ResultCallback next;
    /**
     * Replaced on every proceed call, so it always belongs to the latest attempt.
     */
    private ResultListener chainCallback;

    @Override
    public void intercept(Request request, ResultListener callback, ResultHolder holder) {
        proceed(request, callback, holder);
    }

    public void setNext(ResultCallback next) {
        this.next = next;
    }

    public void proceed(Request request, ResultListener callback, ResultHolder holder) {
        if (this.next != null) {
            this.chainCallback = new ResultListener() {
                @Override
                public void onResult(HttpResult result) {
                    if (result.isRedirect()) {
                        proceed(
                                redirectPolicy.redirect(
                                        request,
                                        result,
                                        holder),
                                callback,
                                holder);
                    } else if (TextUtils.isEmpty(redirectPolicy.getRedirectUrl())) {
                        callback.onResult(result);
                    } else {
                        proceed(redirectPolicy.followRedirect(request, result, holder), callback, holder);
                    }
                }

                @Override
                public void onError(ResultError error) {
                    // The same request object is sent again, so canRetry is what ends the loop.
                    if (request.canRetry()) {
                        Logger2.logWithTag("RetryAndRedirectInterceptor", "retry: " + request.getUrl());
                        proceed(request, callback, holder);
                    } else {
                        callback.onError(error);
                    }
                }
            };
            if (request.isValid()) {
                next.intercept(request, chainCallback, holder);
            } else {
                callback.onError(ResultError.of(200025));
            }
        }
    }
}
