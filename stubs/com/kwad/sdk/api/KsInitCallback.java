package com.kwad.sdk.api;

/** Stand-in for Kuaishou's SDK start callback. */
public interface KsInitCallback {
    void onSuccess();

    void onFail(int code, String msg);
}
