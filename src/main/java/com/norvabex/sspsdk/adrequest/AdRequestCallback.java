package com.norvabex.sspsdk.adrequest;

import androidx.annotation.NonNull;

import com.norvabex.sspsdk.core.ad.AdRuleChecker;

/** The outcome of one ad request. */
public interface AdRequestCallback {
    void onError(int code, @NonNull String msg);

    /**
     * Called with the answer even when it holds no orders; the caller checks for that.
     */
    void onSuccess(@NonNull AdRuleChecker checker);
}
